/*
 * Packs a jar into a Pack200 archive beside it, named by appending ".jex.gz" to the jar's file
 * name, and logs whether it worked. The constructor does all the work: it creates a packer from
 * the commons-compress Pack200 implementation, lets getProperties fill the packer's property map
 * from an optional pack200.properties file, and writes the packed jar to the output file. Any
 * failure is logged to both logs and the partial output is deleted.
 */
package com.valbeza.io;

import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Map;

public class Pack200 implements Pack200Constants {

    private static final Log log = new Log("pack200");

    public Pack200(String filepath, File optionalPropertiesFile) {
        boolean ok = false;
        
        File input = new File(filepath);
        // For example, "lib/app.jar" gives "lib/app.jar.jex.gz" in the same directory.
        String outName = input.getName() + ".jex.gz";
        File output = new File(input.getParent(), outName);
        
        try {
            log.write("packing " + filepath + " to " + output.getPath());
            org.apache.commons.compress.java.util.jar.Pack200.Packer packer = org.apache.commons.compress.java.util.jar.Pack200.newPacker();
            Map p = packer.properties();
            // The settings must be in the map before pack() runs for them to take effect.
            getProperties(optionalPropertiesFile, p);
            java.util.jar.JarFile jf = new java.util.jar.JarFile(filepath);
            FileOutputStream fos = new FileOutputStream(output);
            packer.pack(jf, fos);
            jf.close();
            fos.close();
            ok = true;
        } catch (Exception e) {
            log.write(e);
            ErrorLog.getLog().write(e);
        }
        
        // ok becomes true only after both streams close, so an exception at any step leaves a
        // partial file, which is removed here.
        if (!ok) {
            output.delete();
        }
        
        log.write("packed file ok: " + ok);
    }

    private void getProperties(File optionalPropertiesFile, Map p) {
        // The argument is treated as a directory, and pack200.properties is looked up inside it.
        if (optionalPropertiesFile == null || optionalPropertiesFile.getPath().length() <= 0) {
            // No file specified
            return;
        }
        
        File f = new File(optionalPropertiesFile, "pack200.properties");
        if (!f.exists()) {
            // No properties file available
            return;
        }
        
        try {
            PropertyList pl = new PropertyList();
            pl.load(f);
            Enumeration e = pl.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // The value is looked up with the key as written in the file, and the key is
                // upper-cased afterwards.
                String value = pl.getProperty(key, "");
                key = key.toUpperCase();
                value = value.toUpperCase();
                // A line such as key=abc is stored as KEY=ABC, while a key with an empty value is
                // skipped and keeps the packer's default.
                if (value.length() > 0) {
                    // Set property into provided Map, with uppercase names and values
                    p.put(key, value);
                }
            }
        } catch (Exception e) {
            ErrorLog.getLog().write(e);
        }
    }
    
}
