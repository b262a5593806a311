/*
 * Keeps a lazily created shared registry of file loaders and a cache of passwords for locked
 * files. Callers register loaders with addLoader, then pick one either by file extension or by
 * letting each loader inspect an input stream. Both searches run in registration order and return
 * the first loader that accepts, or null when none does. Passwords are stored and looked up by
 * file path.
 */
package com.prilevio.guitarpro.core;

import com.prilevio.guitarpro.importers.GPLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Core {
    
    private  static Core instance = null;
    
    private List<GPLoader> loaders = new ArrayList<GPLoader>();
    
    private HashMap<String, String> lockedFilesPasswordCache = new HashMap<String, String>();
    
    public static Core sharedInstance() {
        if (instance == null) {
            instance = new Core();
        }
        
        return instance;
    }
    
    public void addLoader(GPLoader loader) {
        // Duplicates are found with equals through contains, so adding the same loader twice keeps
        // one entry at its first position.
        if (loaders.contains(loader) == false) {
            loaders.add(loader);
        }

    }
    
    public void clearLoaders() {
        this.loaders.clear();
    }

    public GPLoader loaderByExtension(String extension) {
        // The first match wins, so when two loaders list the same extension, the one added earlier
        // is returned.
        for (GPLoader loader : loaders) {
            if (loader.defaultLoaderExtensions().contains(extension)) {
                return loader;
            }
        }

        return null;
    }

    public boolean canLoadFileByExtension(String extension) {
        return loaderByExtension(extension) != null;
    }

    /**
     * A null stream returns null without asking any loader.
     */
    public GPLoader loaderByHandle(InputStream is) {

        if (is != null) {
            for (GPLoader loader : loaders) {
                if (loader.canImportData(is)) {
                    return loader;
                }
            }
        }

        return null;
    }

    public boolean canLoadFileByExtension(InputStream is) {
        return loaderByHandle(is) != null;
    }

    public void cacheLockedFilePassword(String pathLockedFile, String password) {
        // A second password for the same path replaces the first; lockedFilePassword returns null
        // for a path never cached.
        lockedFilesPasswordCache.put(pathLockedFile, password);
    }

    public String lockedFilePassword(String pathLockedFile) {
        return lockedFilesPasswordCache.get(pathLockedFile);
    }
    
    static public int maxStringNoteCount() {
        return 12;
    }
}
