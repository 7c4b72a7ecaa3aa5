package com.beltavel.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM with one random 256-bit key kept in no-backup storage, shared by AccountSession and
 * SavedWorkshopVault in the activity and in the background job. Text out is Base64 of IV and
 * ciphertext.
 */
final class StoredKeyCodec implements AccountSession.Codec {
  private static final Object LOCK = new Object();
  private static final int IV_BYTES = 12;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SecretKeySpec key;

  StoredKeyCodec(Context context) throws Exception {
    key = new SecretKeySpec(loadKey(context), "AES");
  }

  /**
   * Made once; the lock keeps the activity and the job from making two keys.
   */
  private static byte[] loadKey(Context context) throws Exception {
    synchronized (LOCK) {
      AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "codec.key"));
      if (file.getBaseFile().exists()) {
        byte[] stored = file.readFully();
        if (stored.length != 32) throw new Exception("key");
        return stored;
      }
      byte[] created = new byte[32];
      RANDOM.nextBytes(created);
      FileOutputStream output = file.startWrite();
      try {
        output.write(created);
        file.finishWrite(output);
      } catch (Exception failure) {
        file.failWrite(output);
        throw failure;
      }
      return created;
    }
  }

  @Override public String encrypt(String value) throws Exception {
    byte[] iv = new byte[IV_BYTES];
    RANDOM.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    byte[] out = new byte[IV_BYTES + sealed.length];
    System.arraycopy(iv, 0, out, 0, IV_BYTES);
    System.arraycopy(sealed, 0, out, IV_BYTES, sealed.length);
    return Base64.getEncoder().encodeToString(out);
  }

  /**
   * Anything that is not this key's output throws; callers turn that into STORAGE failures.
   */
  @Override public String decrypt(String value) throws Exception {
    byte[] in = Base64.getDecoder().decode(value);
    if (in.length <= IV_BYTES) throw new Exception("short");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_BYTES));
    return new String(cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES), StandardCharsets.UTF_8);
  }
}
