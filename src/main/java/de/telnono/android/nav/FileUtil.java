/*
 * Copies and deletes files and directory trees recursively. copyDirectory creates missing target
 * directories before descending into each child and hands every plain file to copyFile, which
 * streams it in 1024-byte blocks and closes both streams in finally blocks even when a read or
 * write fails. deleteDirectory empties a directory bottom-up and then deletes the path itself,
 * returning only the result of that last delete.
 */
package de.telnono.android.nav;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileUtil {
	public static void copyDirectory(File sourceLoc , File targetLocation) throws IOException {

        if (sourceLoc.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }

            String[] children = sourceLoc.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(sourceLoc, children[i]), new File(targetLocation, children[i]));
            }
        } else {
            copyFile(sourceLoc, targetLocation);
        }
    }

    public static void copyFile(File sourceLoc, File targetLocation) throws FileNotFoundException, IOException {
        InputStream in = new FileInputStream(sourceLoc);
        try {
            OutputStream out = new FileOutputStream(targetLocation);
            try {
                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; each write copies only
                // the len bytes just read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
    
    public static boolean deleteDirectory(File path) { //Object to delete can be Dir or File 
        if( path.isDirectory() ) {
          File[] files = path.listFiles();
          for(int i=0; i<files.length; i++) {
             if(files[i].isDirectory()) {
               deleteDirectory(files[i]);
             }
             else {
               files[i].delete();
             }
          }
        }
        // Failed deletes of children are not reported, but any child left behind makes the final
        // delete of the directory return false.
        return( path.delete() );
    }
}
