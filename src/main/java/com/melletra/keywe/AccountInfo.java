/*
 * Holds one account's private key entry, user name, server domain, proxy certificate bytes and
 * extra settings as plain fields.
 */
package com.melletra.keywe;

import android.os.Bundle;

import java.security.KeyStore;
import java.util.ArrayList;

public class AccountInfo {
    KeyStore.PrivateKeyEntry privEntry;
    public String username;
    public String serverdomain;
    public ArrayList<byte[]> proxyCerts;
    Bundle extraSettings;
}
