/*
 * Writes and reads whole text files as UTF-8, by name, under the app's external files directory.
 */
package com.talnonix.infea;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** The pages' text files, kept in the app's folder on the external storage. */
public class t_storage {
    private Context context;

    public t_storage(Context context) {
        this.context = context;
    }

    public void writeToSDFile(String filename, String text) {
        try {
            // A write replaces any file of that name. Failures are printed and dropped, so the
            // caller cannot tell that nothing was written.
            FileOutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null), filename));
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // the file's text, or null when it can't be read
    public String readFromSDFile(String filename) {
        File file = new File(context.getExternalFilesDir(null), filename);
        try {
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized from the file's length. The loop repeats because one read may
            // return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
            in.close();
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
