/*
 * Turns a Pack200 file back into a jar beside it, naming the jar with getJarFilename. The
 * constructor streams the unpacked result through a JarOutputStream into that file. Any Throwable
 * is logged and the partial jar is deleted, so the output is kept only after a full unpack.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;

public class Unpack200 implements Pack200Constants {

    private static final Log log = new Log("unpack200.log");

    public Unpack200(String filepath) {
        boolean ok = false;
        File input = new File(filepath);
        // For example, "app.jar.jex.gz" gives "app.jar" and "lib.gz" gives "lib.jar".
        String outName = getJarFilename(input.getName());
        File output = new File(input.getParent(), outName);
        log.write("unpacking " + filepath + " to " + output.getPath());
        try (FileOutputStream fos = new FileOutputStream(output);
             JarOutputStream jos = new JarOutputStream(fos)) {
            org.apache.commons.compress.java.util.jar.Pack200.Unpacker u = org.apache.commons.compress.java.util.jar.Pack200.newUnpacker();
            u.unpack(input, jos);
            jos.close();
            fos.close();
            ok = true;
        } catch (Throwable t) {
            log.write(t);
            ErrorLog.getLog().write(t);
        }
        
        // Reached with ok false after any failure, once try-with-resources has closed the streams,
        // so the incomplete jar can be removed.
        if (!ok) {
            output.delete();
        }
        
        log.write("unpacked file ok: " + ok);
    }

    private String getJarFilename(String inName) {
        String outPath = inName;
        if (outPath.endsWith(".jex.gz")) {
            outPath = outPath.substring(0, outPath.indexOf(".jex.gz"));
        } else if (outPath.endsWith(".gz")) {
            outPath = outPath.substring(0, outPath.indexOf(".gz"));
        }
        if (!outPath.endsWith(".jar")) {
            outPath = outPath + ".jar";
        }
        return outPath;
    }
    
}
