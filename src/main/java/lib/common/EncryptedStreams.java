/*
 * Wraps streams in AES/CBC ciphers that share one fixed IV and one lazily obtained key. The key is
 * read from a file in the app's files directory, or generated and written there when none can be
 * read, and then held in memory for every later cipher; access to it is serialized by a lock. A
 * cipher is built fresh for each stream, and any setup failure yields a null cipher.
 */
package lib.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Factory methods that wrap plain streams into encrypted ones.
 */
public final class EncryptedStreams {

  /**
   * Static so that encryption and decryption always init with the same parameters.
   */
  private static final AlgorithmParameterSpec iv = new IvParameterSpec("5y23grh683t@$#h6".getBytes());
  private static final Object lock = new Object();
  /**
   * One-slot holder for the key; null until getOrCreateKey fills it.
   */
  private static final Key[] keyHolder = new Key[]{null};

  public static InputStream decryptStream(Context context, InputStream input) {
    return new CipherInputStream(input, createCipher(context, Cipher.DECRYPT_MODE));
  }

  public static OutputStream encryptStream(Context context, OutputStream output) {
    // CipherOutputStream writes the final padded block only on close, so callers must close the
    // returned stream.
    return new CipherOutputStream(output, createCipher(context, Cipher.ENCRYPT_MODE));
  }

  private static void saveKey(Context context) {
    try {
      File filesDir = context.getFilesDir();
      ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(filesDir + "/sec")));
      try {
        // The encoded key bytes are stored as a serialized byte array, the form loadKey casts
        // back.
        out.writeObject(keyHolder[0].getEncoded());
      } finally {
        out.close();
      }
    } catch (IOException e) {
      // If writing fails, the key still lives in memory for this process, but a later process
      // finds no file and generates a different key.
      e.printStackTrace();
    }
  }

  private static void loadKey(Context context) {
    try {
      File filesDir = context.getFilesDir();
      ObjectInput in = new ObjectInputStream(new FileInputStream(new File(filesDir + "/sec")));
      try {
        byte[] keyData = (byte[]) in.readObject();
        keyHolder[0] = new SecretKeySpec(keyData, "AES");
      } finally {
        in.close();
      }
    } catch (IOException | ClassNotFoundException e) {
      // No stored key; the caller generates a new one
    }
  }

  private static Key getOrCreateKey(Context context) {
    synchronized (lock) {
      Key key = null;
      try {
        // Checked under the lock, so concurrent first callers load or generate only one key.
        if (null == keyHolder[0]) {
          loadKey(context);
          if (null == keyHolder[0]) {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            keyHolder[0] = keyGen.generateKey();
            saveKey(context);
          }
        }

        key = keyHolder[0];
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
      return key;
    }
  }

  private static Cipher createCipher(Context context, int operationMode) {
    Cipher cipher = null;
    try {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      Key key = getOrCreateKey(context);
      cipher.init(operationMode, key, iv);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException |
        InvalidKeyException | InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      cipher = null;
    }
    return cipher;
  }
}
