package dorrevel.com.contact.contactapi;

import android.provider.BaseColumns;

/**
 * Column names of the SMS provider's thread table. _ID comes from BaseColumns.
 */
public interface ThreadsColumns extends BaseColumns {
	
    /**
     * The date at which the thread was created.
     * <P>Type: INTEGER (long)</P>
     */
    public static final String DATE = "date";
    
    /**
     * A summary of the most recent message in the thread.
     * <P>Type: TEXT</P>
     */
    public static final String SNIPPET = "snippet";
    
    /**
     * The charset of the snippet.
     * <P>Type: INTEGER</P>
     */
    public static final String SNIPPET_CHARSET = "snippet_cs"; 

    /**
     * The number of messages in the database for the
     * thread.
     * <P>Type: INTEGER</P>
     */
    public static final String MESSAGE_COUNT = "message_count"; 
    
    /**
     * Indicates whether all messages of the thread have been read.
     * <P>Type: INTEGER</P>
     */
    public static final String READ = "read";
    
    /**
     * A list of the recipients in the thread, separated by spaces.
     * <P>Type: TEXT</P>
     */
    public static final String RECIPIENT_IDS = "recipient_ids";
    /**
     * Thread type column, read as an integer.
     */
    public static final String TYPE = "type";
    /**
     * Error state of the thread, read as an integer.
     */
    public static final String ERROR = "error";
	/**
	 * Read as an integer; nonzero when the thread has an attachment.
	 */
	public static final String HAS_ATTACHMENT = "has_attachment";
};
