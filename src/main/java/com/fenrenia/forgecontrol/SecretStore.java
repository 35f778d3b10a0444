/*
 * Keeps named credential strings in private SharedPreferences, each encrypted with AES-GCM under
 * one Keystore key created on first use. put binds the entry name as additional authenticated
 * data, so a value copied under another name fails to decrypt in get. Every method synchronizes on
 * the instance.
 */
package com.fenrenia.forgecontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores credentials encrypted with an AES-GCM key held in the Android Keystore. */
final class SecretStore {
  /**
   * Changing this alias makes key() create a new key, and earlier entries can no longer be
   * decrypted.
   */
  private static final String ALIAS = "forge-control-public-v1";
  private final SharedPreferences prefs;

  SecretStore(Context c) { prefs = c.getSharedPreferences("public_encrypted_credentials", Context.MODE_PRIVATE); }

  /**
   * Randomized encryption is required, so the Keystore chooses each IV itself and put reads it
   * back with getIV.
   */
  private synchronized SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
    if (!ks.containsAlias(ALIAS)) {
      KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      g.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true).build());
      g.generateKey();
    }
    return (SecretKey) ks.getKey(ALIAS, null);
  }
  synchronized void put(String name, String value) throws Exception {
    // No parameters are passed, so the provider generates a fresh IV for each value.
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key());
    c.updateAAD(name.getBytes(StandardCharsets.UTF_8));
    // Stored as base64 IV, a colon, then base64 ciphertext with tag; Base64 never emits ':', so
    // get splits at the first one.
    String v = Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(c.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    // commit writes synchronously and reports failure, which is turned into an exception.
    if (!prefs.edit().putString(name, v).commit()) throw new Exception("Could not save this connection.");
  }
  synchronized String get(String name) throws Exception {
    // A name that was never stored gives null rather than an error.
    String v = prefs.getString(name, null); if (v == null) return null;
    String[] p = v.split(":", 2); if (p.length != 2) throw new Exception("Reconnect this provider to repair its credential storage.");
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag length must match encryption; a wrong name, key or altered data makes
    // doFinal throw AEADBadTagException.
    c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
    c.updateAAD(name.getBytes(StandardCharsets.UTF_8));
    return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }
  /**
   * Only reports that an entry exists, not that it can still be decrypted.
   */
  synchronized boolean has(String name) { return prefs.contains(name); }
  synchronized void remove(String name) throws Exception { if (!prefs.edit().remove(name).commit()) throw new Exception("Could not remove this connection."); }
}
