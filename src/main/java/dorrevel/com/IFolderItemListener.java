/*
 * Two callbacks that take a File: one for a click, one for a file that cannot be read.
 */
package dorrevel.com;

import java.io.File;

public interface IFolderItemListener {
	void OnFileClicked(File file);
	void OnCannotFileRead(File file);
}
