/*
 * Limits a Swing file chooser to directories and files ending in .log, labelled from the resource
 * bundle.
 */
package com.pelvavel.components;

import com.pelvavel.ApplicationResourcesBundle;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class LogFileFilter extends FileFilter
{

  /* (non-Javadoc)
   * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
   */
  @Override
  public boolean accept(File f)
  {
    // Directories still pass so the user can browse into them; the suffix test is case-sensitive,
    // so app.LOG stays hidden.
    return (f.isDirectory() 
            || ((f.getName() != null) && (f.getName().endsWith(".log"))));
  }

  /* (non-Javadoc)
   * @see javax.swing.filechooser.FileFilter#getDescription()
   */
  @Override
  public String getDescription()
  {
    return ApplicationResourcesBundle.getText("filefilter.log");
  }

}
