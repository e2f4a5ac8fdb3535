/*
 * Shows the details of one X.509 certificate inside a preference dialog, and lets the user delete
 * CA and proxy certificates from their keystores. onBindDialogView picks the certificate, fills
 * the dialog layout through createCertificateView, and stores a validity-based title and icon. The
 * framework binds the dialog view before it calls onPrepareDialogBuilder, which reads that title
 * and icon and sets the buttons. Remove opens a second alert whose buttons call onClick, and
 * onClick runs removeCertificate. The preference order selects the keystore type and the
 * preference key is the alias.
 */
package com.melletra.keywe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class DisplayCertificate
    extends DialogPreference
    implements DialogInterface.OnClickListener {

    /**
     * Extension OIDs in dotted string form, matched against getCriticalExtensionOIDs() entries to
     * report each extension's critical flag; OID_AIA is also used to fetch the raw extension
     * bytes.
     */
    private static final String OID_AIA = "1.3.6.1.5.5.7.1.1";

    private static final String OID_KeyUsage = "2.5.29.15";

    private static final String OID_BasicConstraints = "2.5.29.19";

    private static final String OID_SubjectAltNames = "2.5.29.17";

    /**
     * Labels indexed by bit position of the array from getKeyUsage(): element i names bit i,
     * covering bits 0 through 8.
     */
    private static final String[] mKeyUsage = {"digitalSignature", "nonRepudiation",
        "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign",
        "cRLSign", "encipherOnly", "decipherOnly"};

    /**
     * Kept from the constructor and used for keystore lookups and for the Settings callback after
     * a removal.
     */
    private Context mContext = null;

    /**
     * Written in onBindDialogView and read in onPrepareDialogBuilder, so it holds the result of
     * the most recent bind.
     */
    private String mDialogTitle = null;

    private int    mDialogIcon = 0;

    /**
     * When set, it takes the place of the keystore lookup by alias, so the dialog shows a
     * certificate that need not be stored.
     */
    private X509Certificate mCertificate = null;

    public DisplayCertificate(Context context) {
        super(context, null);
        mContext = context;
    }

    public DisplayCertificate(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onBindDialogView(View view) {
        Context ctx = getContext();
        X509Certificate cert = null;
        // The order doubles as a keystore selector: an order equal to CERTSTORE_TYPE_CA.ordinal()
        // reads the CA store, PROXY's ordinal reads the proxy store, and any other value falls
        // through to the private store.
        int certType = getOrder();
        String alias = getKey();

        if (mCertificate != null) {
            cert = mCertificate;
        } else
        if (KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_CA.ordinal() == certType) {
            cert = KeyStoreManager.getInstance(
                mContext, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_CA).getCertificate(alias);
        } else
        if (KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY.ordinal() == certType) {
            cert = KeyStoreManager.getInstance(
                mContext, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY).getCertificate(alias);

        } else {
            KeyStoreManager keystore = KeyStoreManager.getInstance(
                getContext(), KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
            cert = keystore.getCertificate(alias);
        }
        // A failure while building the rows is only printed, so the dialog still opens with
        // whatever rows were added before it.
        try {
            createCertificateView(ctx, view, cert);
        } catch (CertificateException e1) {
            e1.printStackTrace();
        }

        // Starts from the valid title and icon, and checkValidity() against the current time
        // replaces both when the certificate is expired or not yet valid.
        mDialogTitle = ctx.getString(R.string.certValid);
        mDialogIcon = R.drawable.ic_bullet_key_permission;
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            mDialogTitle = ctx.getString(R.string.certInvalid);
            mDialogIcon = R.drawable.ic_delete;
        }

        // The parent binding runs after the certificate rows are in place.
        super.onBindDialogView(view);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        int certType = getOrder();
        // CA and proxy certificates get Remove and Cancel; the private-store entry gets a single
        // OK, because its negative button is set to null.
        if (KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE.ordinal() != certType) {
            builder.setPositiveButton(R.string.buttonRemove,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    	// Remove does not delete directly; it opens a confirmation dialog titled
                    	// with this preference's title.
                    	displayRemoveDialog(getTitle().toString());
                    }
                });
            builder.setNegativeButton(R.string.buttonCancel, null);
        } else {
            builder.setPositiveButton(R.string.buttonOK, null /* listener */ );
            builder.setNegativeButton(null /* text */ , null /* listener */ );
        }

        // Uses the values stored by the preceding onBindDialogView.
        builder.setTitle(mDialogTitle);
        builder.setIcon(mDialogIcon);

        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Only affects the dialog if called before it is bound, since onBindDialogView reads the field
     * then.
     */
    public void setCertificate(X509Certificate cert) {
        mCertificate = cert;
    }

    /**
     * Both buttons of the confirmation dialog from displayRemoveDialog call this method; only the
     * positive one acts, and only for CA or proxy orders, so the private store is never touched
     * here.
     */
    public void onClick(DialogInterface dialog, int which) {
        int certType = getOrder();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if(KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_CA.ordinal() == certType) {
                removeCertificate(true, getKey());
            } else
            if(KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY.ordinal() == certType) {
                removeCertificate(false, getKey());
            }
        }
    }

    /**
     * The keystore entry is deleted first; if deletion throws, the method returns before the
     * preference tree changes, so the list still shows the entry that remains stored.
     */
    private void removeCertificate(boolean isCACert, String alias) {
        String prefKey = isCACert ? "displayCAs" : "displayProxyCerts";

        KeyStoreManager keystore;
        if (isCACert) {
            keystore = KeyStoreManager.getInstance(
                mContext, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_CA);
        } else {
            keystore = KeyStoreManager.getInstance(
                mContext, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY);
        }
        if (keystore != null) {
            try {
                keystore.deleteEntry(alias);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // The parent group is found by its fixed key ("displayCAs" or "displayProxyCerts") and
            // this preference is taken out of it.
            PreferenceManager mgr = getPreferenceManager();
            PreferenceGroup prefGrp = (PreferenceGroup)mgr.findPreference(prefKey);
            prefGrp.removePreference(this);
            // Only a Settings host is told of the change, under the key "trustedCAPref" or
            // "proxyCertPref" for the certificate type.
            if (mContext instanceof Settings) {
                ((Settings)mContext).onSharedPreferenceChanged(
                    prefGrp.getSharedPreferences(),
                    isCACert ? "trustedCAPref" : "proxyCertPref");
            }
        }
    }

    private void displayRemoveDialog(String title) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(title);
        alertDialog.setIcon(R.drawable.ic_dialog_alert);
        alertDialog.setMessage(getContext().getString(R.string.alertRemoveCert));
        // setButton and setButton2 fill the positive and negative slots, and both use this class
        // as their listener.
        alertDialog.setButton(getContext().getString(R.string.buttonRemove), this);
        alertDialog.setButton2(getContext().getString(R.string.buttonCancel), this);
        alertDialog.show();
    }

    /**
     * Appends a bold grey heading with a 10-pixel margin on every side except the right.
     */
    private static void addTitle(LinearLayout root, String titleText) {
        TextView titleView = new TextView(root.getContext());
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                               LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 0, 10);
        titleView.setText(titleText);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setTextColor(Color.GRAY);
        root.addView(titleView, params);
    }

    /**
     * Appends an optional italic grey label, then the value text; a null label adds only the
     * value.
     */
    private static void addEntry(LinearLayout root,
                          String entryLabel,
                          String entryText,
                          int entryTextColor) {
        if (entryLabel != null) {
            TextView labelView = new TextView(root.getContext());
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                   LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(20, 0, 20, 0);
            labelView.setText(entryLabel);
            labelView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            labelView.setTextColor(Color.GRAY);
            root.addView(labelView, params);
        }

        TextView textView = new TextView(root.getContext());
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                               LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 10);
        textView.setText(entryText);
        // Zero means "use the default white", so a fully transparent colour (value 0) cannot be
        // requested.
        if (entryTextColor != 0) {
            textView.setTextColor(entryTextColor);
        } else {
            textView.setTextColor(Color.WHITE);
        }
        root.addView(textView, params);
    }

    /**
     * Appends a full-width horizontal divider image between sections.
     */
    private static void addDivider(LinearLayout root) {
        ImageView view = new ImageView(root.getContext());
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                               LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 10, 20, 10);
        view.setBackgroundResource(R.drawable.divider_horizontal_dark_opaque);
        root.addView(view, params);
    }

    private static void addEntry(LinearLayout root,
                                 String entryLabel,
                                 String entryText) {
        addEntry(root, entryLabel, entryText, 0);
    }

    /**
     * Maps common distinguished-name attribute OIDs to localized labels; any other OID is shown in
     * dotted numeric form.
     */
    private static String oidToString(Context ctx, ASN1ObjectIdentifier oid) {
        String name;

        if (BCStyle.CN.equals(oid)) {
            name = ctx.getString(R.string.certNameCN);
        } else if (BCStyle.OU.equals(oid)) {
            name = ctx.getString(R.string.certNameOU);
        } else if (BCStyle.O.equals(oid)) {
            name = ctx.getString(R.string.certNameO);
        } else if (BCStyle.L.equals(oid)) {
            name = ctx.getString(R.string.certNameL);
        } else if (BCStyle.ST.equals(oid)) {
            name = ctx.getString(R.string.certNameST);
        } else if (BCStyle.C.equals(oid)) {
            name = ctx.getString(R.string.certNameC);
        } else if (BCStyle.EmailAddress.equals(oid)) {
            name = ctx.getString(R.string.certEmail);
        } else if (BCStyle.TELEPHONE_NUMBER.equals(oid)) {
            name = ctx.getString(R.string.certPhoneNumber);
        } else {
            name = oid.toString();
        }

        return name;
    }

    /**
     * Appends rows to the LinearLayout with id certificateView inside view, without removing its
     * existing children. The sections come in this order: subject, issuer, serial, version,
     * validity, signature algorithm, public key, then extensions.
     */
    public static void createCertificateView(Context ctx,
                                             View view,
                                             X509Certificate cert)
         throws CertificateException {
        LinearLayout root = view.findViewById(R.id.certificateView);

        addTitle(root, ctx.getString(R.string.certSubject));
        RDN[] rdn = X500Name.getInstance(PrincipalUtil.getSubjectX509Principal(cert)).getRDNs();
        for (int i = 0; i < rdn.length; i++) {
            // Only the first attribute of each RDN is shown, so extra values in a multi-valued RDN
            // are left out.
            AttributeTypeAndValue name = rdn[i].getFirst();
            addEntry(root, oidToString(ctx, name.getType()),
                           IETFUtils.valueToString(name.getValue()));
        }

        addDivider(root);
        addTitle(root, ctx.getString(R.string.certIssuer));
        rdn = X500Name.getInstance(PrincipalUtil.getIssuerX509Principal(cert)).getRDNs();
        for (int i = 0; i < rdn.length; i++) {
            AttributeTypeAndValue name = rdn[i].getFirst();
            addEntry(root, oidToString(ctx, name.getType()),
                           IETFUtils.valueToString(name.getValue()));
        }

        addDivider(root);
        // The serial is written in lowercase hex and split into pairs from the left; for example
        // 0x1A2B3 becomes "1a2b3" and then "1a 2b 3 ", with the odd digit last and a trailing
        // space.
        BigInteger serialNum = cert.getSerialNumber();
        if (serialNum != null) {
            String serialNumStr = serialNum.toString(16);
            Pattern p = Pattern.compile("(.{1,2})", Pattern.DOTALL);
            Matcher m = p.matcher(serialNumStr);
            serialNumStr = m.replaceAll("$1 ");
            addTitle(root, ctx.getString(R.string.certSerial));
            addEntry(root, null, serialNumStr);
        }

        addTitle(root, ctx.getString(R.string.certVersion));
        // getVersion() is 1-based, so a v3 certificate shows "3".
        addEntry(root, null, Integer.toString(cert.getVersion()));

        addTitle(root, ctx.getString(R.string.certValidity));
        Date issueDate = cert.getNotBefore();
        Date expirationDate = cert.getNotAfter();
        // One "now" serves both checks: a start date in the future or an end date in the past is
        // drawn in red.
        Date now = new Date();
        if (issueDate.after(now)) {
            addEntry(root,
                     ctx.getString(R.string.certIssueDate),
                     issueDate.toLocaleString(),
                     Color.RED);
        } else {
            addEntry(root,
                     ctx.getString(R.string.certIssueDate),
                     issueDate.toLocaleString());
        }
        if (expirationDate.before(now)) {
            addEntry(root,
                     ctx.getString(R.string.certExpireDate),
                     expirationDate.toLocaleString(),
                     Color.RED);
        } else {
            addEntry(root,
                     ctx.getString(R.string.certExpireDate),
                     expirationDate.toLocaleString());
        }

        addTitle(root, ctx.getString(R.string.certSigAlg));
        addEntry(root, null, cert.getSigAlgName());

        addDivider(root);
        addTitle(root, ctx.getString(R.string.certPubKey));
        PublicKey pubKey = cert.getPublicKey();
        addEntry(root, ctx.getString(R.string.certType), pubKey.getAlgorithm());
        // The curve name is added only when the parameters are a named-curve spec; keys with
        // explicit parameters, or that are not EC, show just the algorithm.
        if (pubKey instanceof ECPublicKey) {
            JCEECPublicKey ecPubKey = new JCEECPublicKey((java.security.interfaces.ECPublicKey)pubKey);
            if (ecPubKey.getParams() instanceof ECNamedCurveSpec) {
                addEntry(root,
                         ctx.getString(R.string.certCurve),
                         ((ECNamedCurveSpec)ecPubKey.getParams()).getName());
            }
        }

        addDivider(root);

        Set<String> criticalExt = cert.getCriticalExtensionOIDs();
        // no critical extensions present
        if (criticalExt == null) {
            criticalExt = Collections.emptySet();
        }

        // The result is null when the extension is absent, and the section appears only if at
        // least one String value was collected.
        Collection<List<?>> subjAltNames = X509ExtensionUtil.getSubjectAlternativeNames(cert);
        if (subjAltNames != null) {
            StringBuffer names = new StringBuffer();
            for (List<?> item :  subjAltNames) {
                // Each entry is a [type, value] list. Only String values are shown, one per line;
                // other value types are skipped.
                Object value = item.get(1);
                if (value instanceof String) {
                    names.append(value).append("\n");
                }
            }

            // trim() drops the last newline, so "host1\nhost2\n" becomes "host1\nhost2".
            String namesList = names.toString().trim();
            if (namesList.length() > 0) {
                addTitle(root, ctx.getString(R.string.certSubjAltName));
                addEntry(root, null, namesList);
                addEntry(root,
                         ctx.getString(R.string.certCritical),
                         criticalExt.contains(OID_SubjectAltNames) ?
                             ctx.getString(R.string.certYes) :
                             ctx.getString(R.string.certNo));
            }
        }

        // Each set bit adds its label on a new line; for example bits {true, false, true} give
        // "digitalSignature\nkeyEncipherment". If no bit is set, the section is omitted.
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null) {
            String keyUsageText = "";
            for (int i = 0; i < keyUsage.length; i++) {
                if (keyUsage[i]) {
                    if (keyUsageText.length() != 0) {
                        keyUsageText += "\n";
                    }
                    keyUsageText += mKeyUsage[i];
                }
            }
            if (keyUsageText.length() > 0) {
                addTitle(root, ctx.getString(R.string.certKeyUsage));
                addEntry(root, null, keyUsageText);
                addEntry(root,
                         ctx.getString(R.string.certCritical),
                         criticalExt.contains(OID_KeyUsage) ?
                             ctx.getString(R.string.certYes) :
                             ctx.getString(R.string.certNo));
            }
        }

        // This section is added for every certificate, including when the extension is absent,
        // which also yields -1 and so shows "no".
        addTitle(root, ctx.getString(R.string.certBasicConstraint));
        // getBasicConstraints() is -1 for non-CA certificates, otherwise the path length
        addEntry(root,
                 ctx.getString(R.string.certCA),
                 cert.getBasicConstraints() >= 0 ?
                     ctx.getString(R.string.certYes) :
                     ctx.getString(R.string.certNo));
        addEntry(root,
                 ctx.getString(R.string.certCritical),
                 criticalExt.contains(OID_BasicConstraints) ?
                     ctx.getString(R.string.certYes) :
                     ctx.getString(R.string.certNo));

        // getExtensionValue returns the encoded extension bytes or null; CertUtil turns them into
        // display text.
        byte[] aiaExt = cert.getExtensionValue(OID_AIA);
        if (aiaExt != null) {
            addTitle(root, ctx.getString(R.string.certAIA));
            addEntry(root, null, CertUtil.getAIAExtension(aiaExt));
            addEntry(root,
                     ctx.getString(R.string.certCritical),
                     criticalExt.contains(OID_AIA) ?
                         ctx.getString(R.string.certYes) :
                         ctx.getString(R.string.certNo));
        }
    }
}
