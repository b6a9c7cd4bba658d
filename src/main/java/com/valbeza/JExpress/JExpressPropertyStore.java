package com.valbeza.JExpress;

import com.valbeza.io.ErrorLog;
import com.valbeza.util.PropertyList;

import java.io.File;

/**
 * Properties kept for one product in the user's home directory, in
 * <code>.jexpress/&lt;product name&gt;.properties</code>, so a later install of the
 * product can find what an earlier one left. The file is read when the store is created
 * and written by store(); the uninstaller removes it with delete().
 */
public class JExpressPropertyStore {

    private static final String StoreDirectory = ".jexpress";
    private static final String StoreSuffix = ".properties";

    private File storeFile;
    private PropertyList properties = new PropertyList();

    /**
     * Reads the stored properties of productName, if there are any.
     *
     * @param productName name of the product, as the package names it
     */
    public JExpressPropertyStore(String productName) {
        File dir = new File(System.getProperty("user.home", ""), StoreDirectory);
        // For example, product "Hello" gives .jexpress/Hello.properties under the user's home.
        storeFile = new File(dir, productName + StoreSuffix);
        if (storeFile.exists()) {
            try {
                properties.load(storeFile);
            } catch (Exception e) {
                // A load failure is only logged, so the constructor never throws.
                ErrorLog.getLog().write(e);
            }
        }
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Writes every property, the ones read and the ones set, to the product's file.
     *
     * @return true if the file was written
     */
    public boolean store() {
        boolean ok = false;
        try {
            // On the first store the directory may not exist yet. If it cannot be made, the save
            // below throws and store() returns false.
            storeFile.getParentFile().mkdirs();
            properties.save(storeFile.getPath());
            ok = true;
        } catch (Exception e) {
            ErrorLog.getLog().write(e);
        }
        return ok;
    }

    /**
     * Removes the product's file, and the store's directory once no product is left in it.
     *
     * @return true if no file is left for the product
     */
    public boolean delete() {
        storeFile.delete();
        // only removed when empty
        storeFile.getParentFile().delete();
        // This is also true when the product never had a file.
        return !storeFile.exists();
    }
}
