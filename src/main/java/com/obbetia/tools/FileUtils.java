/*
 * Copies one file's bytes into another through ImageTools.copyInputToOutput.
 */
package com.obbetia.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

  /**
   * Copies a_From to a_To, creating or overwriting it. The folder of a_To must exist.
   */
  public static void copyFile(File a_From, File a_To) throws IOException
  {
    InputStream input = new FileInputStream(a_From);
    // The nested try blocks close each stream that was opened, even when opening the output or
    // copying throws.
    try
    {
      OutputStream output = new FileOutputStream(a_To);
      try
      {
        ImageTools.copyInputToOutput(input, output, 8192);
      } finally
      {
        output.close();
      }
    } finally
    {
      input.close();
    }
  }
}
