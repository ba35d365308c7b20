/*
 * Reads the device contacts through the Android contacts provider and rewrites selected fields of
 * them. The constructor opens one cursor over all contacts sorted by display name;
 * getEncryptedCount, genPhoneNum, buildEntryList and nextPhoneNum all move that same cursor, so
 * their results depend on its position and their calls should not be interleaved. genPhoneNum
 * turns the current row into a PhoneNum by querying the data rows for names, organizations, phone
 * numbers and e-mails of that contact. savePhoneNum goes the other way, passing names, companies
 * and e-mails through DesUtils and writing them back with the modify methods, which update the
 * data table by raw contact id.
 */
package dorrevel.com;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class ContactReader {
    private Context context;
    /**
     * Single cursor over the contacts table with only the _ID and DISPLAY_NAME columns; its
     * position is shared state for every reading method below.
     */
    private Cursor contactCursor;
    /**
     * Result of the last getEncryptedCount pass, reset to zero at the start of each pass.
     */
    private int encryptedCount = 0;

    public ContactReader(Context ctx){
        context = ctx;
        ContentResolver resolver = context.getContentResolver();
        try {
            // Sorting by display name with the localized collator fixes the order in which
            // buildEntryList and nextPhoneNum emit contacts. If the query throws, the exception is
            // printed and contactCursor stays null, so every later method that touches it would
            // throw.
            contactCursor = resolver.query(Contacts.CONTENT_URI,
                    new String[]{Contacts._ID, Contacts.DISPLAY_NAME},
                    null, null, "display_name COLLATE LOCALIZED ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Cursor getCursor() {
        return contactCursor;
    }

    int getCount() {
        return contactCursor.getCount();
    }

    /**
     * Walks the contact rows from the first and counts those whose display name OnePhoneNum.isEnc
     * accepts; rows with a null name are skipped. If the task is cancelled mid-walk, the partial
     * count is returned. The cursor is left on the cancelled row or past the last row, so callers
     * must reposition it before reading contacts again.
     */
    int getEncryptedCount(AsyncTask pTask) {
        if (contactCursor.getCount() > 0) {
        	encryptedCount = 0;
            contactCursor.moveToFirst();
            do {
            	if(pTask.isCancelled()){
            		break;
	            }
                String contactId = contactCursor.getString(
                        contactCursor.getColumnIndex(Contacts._ID));
                String name = contactCursor.getString(
                        contactCursor.getColumnIndex(Contacts.DISPLAY_NAME));
                if (name != null ) {
                    if(OnePhoneNum.isEnc(name)) {
						encryptedCount++;
					}
                }
            } while (contactCursor.moveToNext());
            return encryptedCount;
        }
        else {
            return 0;
        }
    }

    /**
     * Re-runs the cursor's query so that it reflects rows written by savePhoneNum.
     */
    void Refresh() {
        contactCursor.requery();
    }

    /**
     * Filled by buildEntryList and emptied by Dispose; getPhoneList hands out this same list
     * rather than a copy.
     */
    private ArrayList<PhoneNum> phoneList = new ArrayList<>();

    ArrayList<PhoneNum> getPhoneList() {
        return phoneList;
    }

    /**
     * Writes one contact back with each non-empty name, company and e-mail transformed: bEnOrDe
     * true runs DesUtils.decStr, false runs DesUtils.encStr, on the value genPhoneNum read
     * earlier. Each entry of phoneNum.getNums() is handled in turn. A failed given or family name
     * update stops the loop; organization updates overwrite bResult without stopping, and e-mail
     * and number updates never affect it. The result therefore reports the last name or
     * organization update attempted, or true if none was.
     */
    public boolean savePhoneNum(PhoneNum phoneNum, boolean bEnOrDe) {
        boolean bResult = true;
        Iterator iter = phoneNum.getNums().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            OnePhoneNum pn = (OnePhoneNum) entry.getValue();
            if (pn.getGivenName().length() > 0) {
                String s;
                s = bEnOrDe ? DesUtils.decStr(pn.getGivenName()) : DesUtils.encStr(pn.getGivenName());
                // The old value is passed as the match key, so only rows still holding exactly
                // that value are rewritten; "data2" is the structured-name column for the given
                // name.
                bResult = modifyName(pn.getRawContactId(), "data2", pn.getGivenName(), s);
                if (!bResult) {
                    break;
                }
            }
            if (pn.getFamilyName().length() > 0) {
                String s;
                s = bEnOrDe ? DesUtils.decStr(pn.getFamilyName()) : DesUtils.encStr(pn.getFamilyName());
                // "data3" is the structured-name column for the family name.
                bResult = modifyName(pn.getRawContactId(), "data3", pn.getFamilyName(), s);
                if (!bResult) {
                    break;
                }
            }
            pn.getName().length();
            if (pn.getCompanyWork().length() > 0) {
                String s;
                s = bEnOrDe ? DesUtils.decStr(pn.getCompanyWork()) : DesUtils.encStr(pn.getCompanyWork());
                // Organization rows are matched by raw contact and type only, not by the old
                // company value.
                bResult = modifyOrganization(pn.getRawContactId(), ContactsContract.CommonDataKinds.Organization.TYPE_WORK, s);
            }
            if (pn.getCompanyOther().length() > 0) {
                String s;
                s = bEnOrDe ? DesUtils.decStr(pn.getCompanyOther()) : DesUtils.encStr(pn.getCompanyOther());
                bResult = modifyOrganization(pn.getRawContactId(), ContactsContract.CommonDataKinds.Organization.TYPE_OTHER, s);
            }
            if (pn.getCompanyCustom().length() > 0) {
                String s;
                s = bEnOrDe ? DesUtils.decStr(pn.getCompanyCustom()) : DesUtils.encStr(pn.getCompanyCustom());
                bResult = modifyOrganization(pn.getRawContactId(), ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM, s);
            }

            if (pn.getEmailHome().length() > 0) {
                String s;
                s = bEnOrDe ? DesUtils.decStr(pn.getEmailHome()) : DesUtils.encStr(pn.getEmailHome());
                // E-mails are matched by their old address, so if two slots hold the same address
                // for one raw contact, the first call rewrites both rows and the later call
                // normally finds none; its result is discarded either way.
                modifyEmail(pn.getRawContactId(), pn.getEmailHome(), s);
            }
            if (pn.getEmailWork().length() > 0) {
                String s;
                s = bEnOrDe ? DesUtils.decStr(pn.getEmailWork()) : DesUtils.encStr(pn.getEmailWork());
                modifyEmail(pn.getRawContactId(), pn.getEmailWork(), s);
            }
            if (pn.getEmailMobile().length() > 0) {
                String s;
                s = bEnOrDe ? DesUtils.decStr(pn.getEmailMobile()) : DesUtils.encStr(pn.getEmailMobile());
                modifyEmail(pn.getRawContactId(), pn.getEmailMobile(), s);
            }
            if (pn.getEmailOther().length() > 0) {
                String s;
                s = bEnOrDe ? DesUtils.decStr(pn.getEmailOther()) : DesUtils.encStr(pn.getEmailOther());
                modifyEmail(pn.getRawContactId(), pn.getEmailOther(), s);
            }
            if (pn.getEmailCustom().length() > 0) {
                String s;
                s = bEnOrDe ? DesUtils.decStr(pn.getEmailCustom()) : DesUtils.encStr(pn.getEmailCustom());
                modifyEmail(pn.getRawContactId(), pn.getEmailCustom(), s);
            }
            // Phone numbers are written back as read, without going through DesUtils.
            if (pn.getHomeNO().length() > 0) {
                modifyNo(pn.getRawContactId(), ContactsContract.CommonDataKinds.Phone.TYPE_HOME, pn.getHomeNO());
            }
            if (pn.getMobileNO().length() > 0) {
                modifyNo(pn.getRawContactId(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, pn.getMobileNO());
            }
            if (pn.getWorkNO().length() > 0) {
                modifyNo(pn.getRawContactId(), ContactsContract.CommonDataKinds.Phone.TYPE_WORK, pn.getWorkNO());
            }
            if (pn.getWorkMobile().length() > 0) {
                modifyNo(pn.getRawContactId(), ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE, pn.getWorkMobile());
            }
            if (pn.getOtherNO().length() > 0) {
                modifyNo(pn.getRawContactId(), ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, pn.getOtherNO());
            }
            if (pn.getHomeFax().length() > 0) {
                modifyNo(pn.getRawContactId(), ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, pn.getHomeFax());
            }
            if (pn.getWorkFax().length() > 0) {
                modifyNo(pn.getRawContactId(), ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, pn.getWorkFax());
            }
            if (pn.getOtherFax().length() > 0) {
                modifyNo(pn.getRawContactId(), ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX, pn.getOtherFax());
            }
        }
        return bResult;
    }

    /**
     * Updates data rows of raw contact id whose nameType column equals oldName, setting that
     * column to newName. The id is concatenated into the selection, while oldName is bound as a
     * selection argument. Returns true only when at least one row changed; zero matches or any
     * exception gives false.
     */
    public boolean modifyName(String id, String nameType, String oldName, String newName) {
        ContentValues val = new ContentValues();
        try {
            val.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            val.put(nameType, newName);
            int nRowsAffected = context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, val,
                    ContactsContract.Data.RAW_CONTACT_ID
                            + " = "
                            + id
                            + " AND "
                            + nameType + "=?", new String[]{oldName});
            if (nRowsAffected > 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets company and type on every row of raw contact id whose Organization.TYPE equals type;
     * because the old company is not matched, several rows of that type all receive newName. True
     * only if a row changed.
     */
    public boolean modifyOrganization(String id, int type, String newName) {
        ContentValues val = new ContentValues();
        try {
            val.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
            val.put(Organization.COMPANY, newName); //公司名称
            val.put(Organization.TYPE, type);
            int nRowsAffected = context.getContentResolver().
                    update(ContactsContract.Data.CONTENT_URI, val,
                            ContactsContract.Data.RAW_CONTACT_ID + " = " + id +
                                    " AND " + Organization.TYPE + "=" + type, null);
            if (nRowsAffected > 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern as modifyOrganization for phone rows: every row of that raw contact and type
     * receives number. Exceptions are caught and reported as false.
     */
    public boolean modifyNo(String id, int type, String number) {
        ContentValues val = new ContentValues();
        try {
            val.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            val.put(Phone.NUMBER, number);
            val.put(Phone.TYPE, type);
            int nRowsAffected = context.getContentResolver().
                    update(ContactsContract.Data.CONTENT_URI, val,
                            ContactsContract.Data.RAW_CONTACT_ID + " = " + id +
                                    " AND " + Phone.TYPE + "=" + type, null);
            if (nRowsAffected > 0)
                return true;
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * Rewrites the address of each row of raw contact id whose Email.DATA equals oldEmail, which
     * is bound as a selection argument; true only if a row changed.
     */
    public boolean modifyEmail(String id, String oldEmail, String newEmail) {
        ContentValues val = new ContentValues();
        try {
            val.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            val.put(Email.DATA, newEmail);
            int nRowsAffected = context.getContentResolver().
                    update(ContactsContract.Data.CONTENT_URI, val,
                            ContactsContract.Data.RAW_CONTACT_ID + " = " + id +
                                    " AND " + Email.DATA + "=?", new String[]{oldEmail});
            if (nRowsAffected > 0)
                return true;
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * Builds a PhoneNum for the contact at the current position of contactCursor, so the caller
     * must have moved the cursor onto a valid row. Four queries then collect the data rows for
     * that contact id, and each row is handed to phoneNum.getOne with its raw contact id so the
     * returned OnePhoneNum can be filled in.
     */
    private PhoneNum genPhoneNum(){
        String contactId = contactCursor.getString(contactCursor.getColumnIndex(Contacts._ID));
        String name = contactCursor.getString(contactCursor.getColumnIndex(Contacts.DISPLAY_NAME));
        PhoneNum phoneNum = new PhoneNum();
        phoneNum.setContactId(contactId);
        phoneNum.setDisplayName(name);

        // Starts true when the display name passes OnePhoneNum.isEnc; the name loop below can only
        // turn it on, never off.
        boolean bHasEncryptedOne = OnePhoneNum.isEnc(name);

        // Structured name rows
        String whereName = ContactsContract.Data.CONTACT_ID + " = " + contactId + " AND " + ContactsContract.Data.MIMETYPE + " = '" + StructuredName.CONTENT_ITEM_TYPE + "'";
        // A null projection returns all columns, which this loop needs because it reads the raw
        // contact id and three name columns from each row.
        Cursor nameCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, null, null);
        if (nameCursor.getCount() > 0) {
            // The new cursor starts before its first row, so moveToNext visits every row.
            while (nameCursor.moveToNext()) {
                String rawContactId = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                OnePhoneNum oph = phoneNum.getOne(contactId, rawContactId);
                String givenName = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.GIVEN_NAME));
                String familyName = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.FAMILY_NAME));
                String displayName = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.DISPLAY_NAME));
                oph.setFamilyName(familyName);
                oph.setGivenName(givenName);
                oph.setName(displayName);
                // A raw contact counts as encrypted when either its family or its given name
                // passes isEnc; the display name is not checked here.
                boolean bIsEncrypt = OnePhoneNum.isEnc(familyName) || OnePhoneNum.isEnc(givenName);
                if (!bHasEncryptedOne) {
                    bHasEncryptedOne = bIsEncrypt;
                }
                oph.setEncrypted(bIsEncrypt);
            }
        }
        nameCursor.close();

        // Organization rows
        String whereOrg = ContactsContract.Data.CONTACT_ID + " = " + contactId + " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
        Cursor orgCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereOrg, null, null);
        // Rows of any other organization type are skipped, and when one raw contact has two rows
        // of the same type, the later row's company replaces the earlier one.
        if (orgCursor.getCount() > 0) {
            orgCursor.moveToFirst();
            do {
                String rawContactId = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                OnePhoneNum oph = phoneNum.getOne(contactId, rawContactId);
                String companyName = orgCursor.getString(orgCursor.getColumnIndex(Organization.COMPANY));
                int type = orgCursor.getInt(orgCursor.getColumnIndex(Organization.TYPE));
                switch (type) {
                    case Organization.TYPE_CUSTOM:
                        oph.setCompanyCustom(companyName);
                        break;
                    case Organization.TYPE_WORK:
                        oph.setCompanyWork(companyName);
                        break;
                    case Organization.TYPE_OTHER:
                        oph.setCompanyOther(companyName);
                        break;
                    default:
                        break;
                }
            } while (orgCursor.moveToNext());
        }
        orgCursor.close();

        // Phone number rows
        Cursor phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);
        if (phoneCursor.getCount() > 0) {
            phoneCursor.moveToFirst();
            do {
                String rawContactId = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.RAW_CONTACT_ID));
                OnePhoneNum oph = phoneNum.getOne(contactId, rawContactId);
                String number = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                int type = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));
                // Types outside these eight are dropped, so savePhoneNum never writes them; a
                // later row of the same type replaces an earlier one.
                switch (type) {
                    case Phone.TYPE_HOME:
                        oph.setHomeNO(number);
                        break;
                    case Phone.TYPE_WORK:
                        oph.setWorkNO(number);
                        break;
                    case Phone.TYPE_OTHER:
                        oph.setOtherNO(number);
                        break;
                    case Phone.TYPE_MOBILE:
                        oph.setMobileNO(number);
                        break;
                    case Phone.TYPE_FAX_HOME:
                        oph.setHomeFax(number);
                        break;
                    case Phone.TYPE_FAX_WORK:
                        oph.setWorkFax(number);
                        break;
                    case Phone.TYPE_WORK_MOBILE:
                        oph.setWorkMobile(number);
                        break;
                    case Phone.TYPE_OTHER_FAX:
                        oph.setOtherFax(number);
                        break;
                    default:
                        break;
                }
            } while (phoneCursor.moveToNext());
        }
        phoneCursor.close();

        // E-mail rows
        Cursor emailCursor = context.getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + contactId, null, null);
        if (emailCursor.getCount() > 0) {
            emailCursor.moveToFirst();
            do {
                int emailId = emailCursor.getInt(emailCursor.getColumnIndex(Email._ID));
                String rawContactId = emailCursor.getString(emailCursor.getColumnIndex(Email.RAW_CONTACT_ID));
                OnePhoneNum oph = phoneNum.getOne(contactId, rawContactId);
                String emailAddress = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
                int type = emailCursor.getInt(emailCursor.getColumnIndex(Email.TYPE));
                // Only these five e-mail types are kept; any other type is ignored, and a second
                // address of the same type replaces the first.
                switch (type) {
                    case Email.TYPE_CUSTOM:
                        oph.setEmailCustom(emailAddress);
                        break;
                    case Email.TYPE_HOME:
                        oph.setEmailHome(emailAddress);
                        break;
                    case Email.TYPE_WORK:
                        oph.setEmailWork(emailAddress);
                        break;
                    case Email.TYPE_MOBILE:
                        oph.setEmailMobile(emailAddress);
                        break;
                    case Email.TYPE_OTHER:
                        oph.setEmailOther(emailAddress);
                        break;
                    default:
                        break;
                }
            } while (emailCursor.moveToNext());
        }
        emailCursor.close();
        // Set only after all name rows are seen, so it is true if the display name or any raw
        // contact's name passed isEnc.
        phoneNum.setEncrypted(bHasEncryptedOne);
        return phoneNum;
    }

    final Comparator<OnePhoneNum> phoneNumComparator = new Comparator<OnePhoneNum>() {
        @Override
        public int compare(OnePhoneNum s1, OnePhoneNum s2) {
            return s1.getName().compareToIgnoreCase(s2.getName());
        }
    };

    /**
     * Turns every contact row, from first to last, into a PhoneNum and appends it to phoneList
     * without clearing it, so a second call adds every contact again. Nothing happens when the
     * cursor is empty.
     */
    void buildEntryList(){
        if (contactCursor.getCount() > 0) {
            contactCursor.moveToFirst();
            do {
            	PhoneNum pn = genPhoneNum();
                phoneList.add(pn);
            } while (contactCursor.moveToNext());
        }
    }

    /**
     * Reads the contacts after the cursor's current position into pnList. The counter is tested
     * after the add and then incremented, so nCount = 2 adds three entries: the tests see i as 0,
     * 1, then 2, and 2 >= 2 stops the loop. Returns false when it stopped on that count and true
     * when the cursor ran out.
     */
    public boolean nextPhoneNum(ArrayList<PhoneNum> pnList, int nCount) {
        boolean bIsEnd = true;
        int i = 0;
        while(contactCursor.moveToNext()) {
            PhoneNum pn = genPhoneNum();
            pnList.add(pn);
            if (i++ >= nCount) {
                bIsEnd = false;
                break;
            }
        }
        return bIsEnd;
    }

    /**
     * Methods that read contactCursor cannot be used after this, because the cursor is closed.
     */
    public void Dispose() {
        phoneList.clear();
        contactCursor.close();
    }

}
