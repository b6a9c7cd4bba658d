package com.valbeza.io;

import java.io.File;
import java.lang.reflect.Constructor;

public class UnpackJarFile implements Pack200Constants {

    private static final Log log = new Log("unpackjar.log");

    /**
     * Unpack a compressed jex.gz and replace it with a proper jar file with all of its resources.
     */
    public boolean unpack(String packedFilePath) {

        boolean ok = false;
        int indexJex = 0;
        String jarFilePath = packedFilePath;
        indexJex = jarFilePath.indexOf(".jex.gz");

        // The jar path is the packed path with ".jex.gz" removed, so "a.jar.jex.gz" becomes
        // "a.jar". A name that lacks ".jar" unpacks to a file with a different name, which the
        // existence check then reports as a failure.
        if (indexJex > 0){
            jarFilePath = jarFilePath.substring(0,indexJex);
        }

        try {
            // Load com.valbeza.io.Unpack200 by name only when it is needed
            Class unpack200Class = Class.forName("com.valbeza.io.Unpack200");
            Constructor constructor = unpack200Class.getConstructor(new Class[]{String.class});
            // The constructor reports no result, so success is judged only by the jar file
            // existing and having a non-zero size.
            constructor.newInstance(new Object[]{packedFilePath});

            // Check to see if the jar file is really there.  If not or if 0 length
            // then something is wrong and we don't want to remove the jex.gz
            File jarFile = new File(jarFilePath);
            if (indexJex > 0 && jarFile.exists() && jarFile.length()>0){
                ok = true;
                log.write("unpacked file to " + jarFilePath);
                File jExGz = new File(packedFilePath);
                jExGz.delete();
                log.write("removed " + packedFilePath);
            }
            else {
                ok = false;
                log.write("unable to unpack: " + packedFilePath + " to " + jarFilePath);
                ErrorLog.getLog().write("unable to unpack: " + packedFilePath + " to " + jarFilePath);
            }

        } catch (Exception e) {
            ok = false;
            log.write("unrecoverable error unpacking:  " + jarFilePath);
            ErrorLog.getLog().write("unrecoverable error unpacking:  " + jarFilePath);
            ErrorLog.getLog().write(e);
        }

        return ok;
    }

}
