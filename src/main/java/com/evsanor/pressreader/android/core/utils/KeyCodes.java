/*
 * Translates raw key codes from KeyEvents through a table loaded from a text file, falling back to
 * the raw code when no entry exists. Lookups and reloads hold the same lock, so a lookup never
 * sees a table mid-reload.
 */
package com.evsanor.pressreader.android.core.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class KeyCodes {
    
    private static final SparseIntArray sMapKeys = new SparseIntArray();
    
    public static int getKeyCode(KeyEvent e) {
        synchronized(sMapKeys) {
            // A missing key yields 0, which triggers the fallback to the raw code.
            int result = sMapKeys.get(e.getKeyCode());
            
            if (result==0) {
                result = e.getKeyCode();
            }
            
            return result;
        }
    }
    
    // each line has the form "KEYCODE_NAME=rawCode;", mapping a raw key code to a named one
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static void loadKeys(File keyFile) {
        // keyCodeFromString needs API 12; older devices, a missing file or an empty one keep the
        // current table.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ||
            !keyFile.exists() || keyFile.length() <= 0) {
            return;
        }
        
        BufferedReader in = null;
        
        try {
            
            in = new BufferedReader(new FileReader(keyFile));
            
            synchronized(sMapKeys) {      
                // Cleared first, so an error partway through leaves only the entries read before
                // it.
                sMapKeys.clear();
                String line = null;
                
                while((line = in.readLine())!=null ) {
                    // E.g. "KEYCODE_BACK=115;" maps raw 115 to KEYCODE_BACK; lines without exactly
                    // one '=' or with an unknown name are skipped.
                    String[] keys = line.replace(";", "").trim().split("=");
                    
                    if (keys != null && keys.length ==2 ) {
                        int vkCode = KeyEvent.keyCodeFromString(keys[0].trim());
                        
                        if (vkCode != 0) {
                            sMapKeys.put(Integer.parseInt(keys[1].trim()), vkCode);
                        }
                    }
                }
                
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        finally {
            FileUtil.closeStream(in);
        }
    }
}
