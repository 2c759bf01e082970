/*
 * Wraps a File in an ObjectHolder and adds no behavior of its own.
 */
package app.model;

import app.holder.ObjectHolder;

import java.io.File;

public class FileFontSource extends ObjectHolder<File>
{
  public FileFontSource(File file)
  {
    super(file);
  }
}
