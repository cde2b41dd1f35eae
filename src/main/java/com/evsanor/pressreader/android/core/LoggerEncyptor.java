/*
 * Encrypts or decrypts a whole file with AES in CBC mode with PKCS5 padding, choosing the
 * direction with a flag. The key comes from the MD5 digest of the password joined with a fixed
 * salt, and the same 16 digest bytes also serve as the IV, so one password always gives the same
 * cipher setup. encrypt opens the files, encryptStream derives the key and copies data through a
 * cipher stream, and createCipher sets up the cipher; every failure is rethrown as an unchecked
 * RuntimeException.
 */
package com.evsanor.pressreader.android.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility used for data ciphering.
 */
public class LoggerEncyptor {

    //region Constants

    private static final String SOLT = "<SALT_PLACEHOLDER>";

    //endregion

    /**
     * Create encrypted\decrypted file based on the source file and destination file.
     *
     * @param sourceFile  Input file.
     * @param destinationFile Output file.
     * @param encrypt         Encryption flag.
     * @param password        Password.
     */
    public void encrypt(File sourceFile, File destinationFile, boolean encrypt, String password) {
        InputStream reader = null;
        OutputStream writer = null;
        try {
            reader = new FileInputStream(sourceFile);
            writer = new FileOutputStream(destinationFile);
            encryptStream(reader, writer, encrypt, password);
            writer.flush();
        } catch (Throwable throwable) {
            // Checked and unchecked failures alike surface as RuntimeException; the streams are
            // still closed below.
            throw new RuntimeException(throwable);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    // Closing the writer again after encryptStream has closed it through the
                    // cipher stream does nothing further for a FileOutputStream.
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Create encrypted\decrypted file based on the source stream and destination stream.
     *
     * @param reader   Source stream.
     * @param writer   Destionation stream
     * @param encrypt  Encryption flag.
     * @param password Password.
     */
    private void encryptStream(InputStream reader, OutputStream writer, boolean encrypt, String password) {
        final MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae);
        }
        try {
            // String concatenation turns a null password into the text "null", so a null device id
            // still yields a key.
            digester.update((password + SOLT).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ese) {
            throw new RuntimeException(ese);
        }
        // MD5 always gives 16 bytes, exactly an AES-128 key and one IV block.
        final byte[] roughBytes = digester.digest();

        final Cipher cipher = createCipher(roughBytes, encrypt);

        final byte[] buffer = new byte[10240];
        try {
            int len;
            if (encrypt) {
                final CipherOutputStream coutput = new CipherOutputStream(writer, cipher);
                try {
                    // Reads in 10 KB chunks: a 25,000-byte file arrives as 10,240, 10,240 and
                    // 4,520 bytes.
                    while ((len = reader.read(buffer)) > 0) {
                        coutput.write(buffer, 0, len);
                        coutput.flush();
                    }
                } finally {
                    // Closing the cipher stream writes the final padded block; padding rounds up
                    // to 16 bytes, so 25,000 bytes become 25,008, and a length already a multiple
                    // of 16 gains a full extra block.
                    coutput.close();
                }
            } else {
                final CipherInputStream cinput = new CipherInputStream(reader, cipher);
                try {
                    // Decryption pulls data through the cipher as it reads, so padding is stripped
                    // before the bytes reach the writer.
                    while ((len = cinput.read(buffer)) > 0) {
                        writer.write(buffer, 0, len);
                    }
                } finally {
                    cinput.close();
                }
            }
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Create ciphering element by using password and encryption flag.
     *
     * @param roughBytes final password.
     * @param encrypt    Encryption flag.
     */
    private Cipher createCipher(byte[] roughBytes, boolean encrypt) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is the first 16 digest bytes, the same bytes as the key.
            final IvParameterSpec ips = new IvParameterSpec(roughBytes, 0, 16);
            // A 16-byte key gives AES-128, and the flag picks the encrypt or decrypt mode.
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(roughBytes, "AES"), ips);
            return cipher;
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }
}
