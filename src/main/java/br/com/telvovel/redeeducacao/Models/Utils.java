/*
 * Static helpers for an Android app. They keep one shared Evaluation in a static field backed by
 * the private file tempEval.dat: initEvaluation starts fresh and deletes the file,
 * persistEvaluation writes the field out, and getEvaluation reads it back when the field is null.
 * The rest covers keyboard visibility detection, immersive mode, alert dialogs and their width, a
 * connectivity check, salted SHA-512 password hashing, and hybrid encryption. In that encryption,
 * encrypt RSA-wraps a fresh AES key and emits wrapped key, separator, IV, separator, ciphertext,
 * and decrypt splits exactly that layout back apart.
 */
package br.com.telvovel.redeeducacao.Models;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.telvovel.redeeducacao.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class Utils {

    // Index 0 separates the key-and-IV header from the ciphertext, and index 1 separates the
    // wrapped key from the IV. decrypt splits on index 0 first and index 1 second, mirroring the
    // write order in encrypt.
    private static final String[] cryptSep = new String[]{":::::","-----"};
    // Index 0 is the AES key length in bits. Index 1 sets the IV length: 128 / 8 = 16 bytes, the
    // AES block size that CBC requires.
    private static final int[] aesKeySizes = new int[]{256, 128};
    private static final String cipher = "AES/CBC/PKCS7Padding";
    // Appended to the encoded username in getSHA512Pass to form the salt that is digested before
    // the password.
    private static final String lesalt = "_/rede.dat";
    // Shared by every caller of getEvaluation and written to tempEval.dat by saveEvaluation. When
    // it is null, getEvaluation reloads it from that file.
    private static Evaluation evaluation;

    // Deleting the saved copy means a later reload after the static field is cleared cannot bring
    // back a previous evaluation.
    public static void initEvaluation(Context context) {
        evaluation = new Evaluation();
        context.deleteFile("tempEval.dat");
    }

    public static void setEvaluation(Evaluation eval) {
        evaluation = eval;
    }

    // Returns the field if set. Otherwise it deserializes tempEval.dat, and any failure (missing
    // file, bad data, class mismatch) falls back to a new empty Evaluation, so the result is never
    // null. Closing the ObjectInputStream also closes the wrapped file stream, which is why fis is
    // closed only when the wrapper was never created.
    public static Evaluation getEvaluation(Context context) {
        if (evaluation == null) {
            //Static Evaluation was lost.
            ObjectInputStream input = null;
            FileInputStream fis = null;
            try {
                fis = context.openFileInput("tempEval.dat");
                input = new ObjectInputStream(fis);
                evaluation = (Evaluation) input.readObject();
                input.close();
            } catch (Exception e) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                Log.e("RedeEducação", "Error while retrieving Evaluation after losing reference to Static Evaluation instance. Creating an empty Evaluation to avoid crashes. -> " + e.getMessage());
                evaluation = new Evaluation();
            }
        }
        return evaluation;
    }

    // With forceNow the write is synchronous and the real outcome is returned. Otherwise a
    // background thread does the write and true is returned at once, whatever the write's outcome.
    public static boolean persistEvaluation(final Context context, boolean forceNow) {
        if (forceNow) {
            return saveEvaluation(context);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Utils.saveEvaluation(context);
                }
            }).start();
            return true;
        }
    }

    // Synchronized on the class so concurrent background saves cannot interleave writes to the
    // same file. It writes whatever the field references when the write runs, not when it was
    // requested. MODE_PRIVATE replaces any previous contents.
    private static synchronized boolean saveEvaluation(Context context) {
        ObjectOutputStream output = null;
        try {
            FileOutputStream fos = context.openFileOutput ("tempEval.dat",Context.MODE_PRIVATE);
            output = new ObjectOutputStream(fos);
            output.writeObject(evaluation);
            output.close();
            return true;
        } catch (Exception e) {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
            Log.e("RedeEducação", "Error while saving/persisting the Static Evaluation instance. Message: -> " + e.getMessage());
            return false;
        }
    }

    // Estimates keyboard height as the root view height minus the visible window frame height.
    // Example: root 1920, frame top 0 and bottom 1100 gives 820 > 200, so onKeyboardOpen fires.
    // The listener runs on every global layout pass, so the same callback can fire repeatedly
    // while the state is unchanged.
    public static void setKeyboardStatusListener(final View mainView, final KeyboardStatusCallback callback) {
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();

            mainView.getWindowVisibleDisplayFrame(r);
            int screenHeight = mainView.getRootView().getHeight();
            int keypadHeight = screenHeight - (r.bottom - r.top);
            if (keypadHeight > 200) {
                callback.onKeyboardOpen();
            } else if (keypadHeight <= 200) {
                callback.onKeyboardClose();
            }
        });
    }

    // Applies to the given view, hiding the status and navigation bars while content is laid out
    // behind them.
    public static void fullScreen(View a) {
        // The two masks differ only in SYSTEM_UI_FLAG_IMMERSIVE_STICKY, which is added from API 19
        // on.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            a.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            a.setSystemUiVisibility(flags);
        }
    }

    // Adapter that forwards editor actions to a callback. The callback's return value tells the
    // TextView whether the action was consumed.
    public static class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        DoneOnEditorCallback cb;

        public DoneOnEditorActionListener(DoneOnEditorCallback cb) {
            this.cb = cb;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return cb.actionTaken(v, actionId, event);
        }
    }

    public interface DoneOnEditorCallback {
        boolean actionTaken(TextView v, int actionId, KeyEvent event);
    }

    // No-op defaults let a subclass override only the keyboard event it cares about.
    public static abstract class KeyboardStatusCallback {
        public void onKeyboardOpen() {
            return;
        }

        public void onKeyboardClose() {
            return;
        }
    }

    // Follows the ContextWrapper chain through getBaseContext until an Activity is found. It
    // returns null for null input or when it reaches a context that is neither an Activity nor a
    // wrapper.
    public static Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    // Every hook defaults to no label and no action. Subclasses supply the button texts and click
    // handlers they need, and createCustomDialog binds all of them when a listener is passed.
    public static abstract class CustomDialogListener {
        public String getPositiveMessage() {
            return null;
        }

        public String getNegativeMessage() {
            return null;
        }

        public String getNeutralMessage() {
            return null;
        }

        public void onDialogPositiveClick() {
            return;
        }

        public void onDialogNegativeClick() {
            return;
        }

        public void onDialogNeutralClick() {
            return;
        }

        public void onDimiss() {
            return;
        }
    }

    /**
     * Creates a dialog
     * @param context The context of this dialog
     * @param title The title of this dialog
     * @param message The message of this dialog (description)
     * @param cancelable If the dialog can be canceled by clicking outside of it or using the backbutton.
     * @param callback The callback bound to this dialog. If {@code null}, no buttons are set.
     * @return A configured {@code AlertDialog} object that should then be shown to the user.
     */
    public static AlertDialog createCustomDialog(Context context, String title, String message, boolean cancelable, final CustomDialogListener callback) {
        // Same as the full overload with no custom content view.
        return createCustomDialog(context, null, title, message, cancelable, callback);
    }

    /**
     * Creates a dialog
     * @param context The context of this dialog
     * @param inflatedView The view to be inflated inside the dialog
     * @param title The title of this dialog
     * @param message The message of this dialog (description)
     * @param cancelable If the dialog can be canceled by clicking outside of it or using the backbutton.
     * @param callback The callback bound to this dialog. If {@code null}, no buttons are set.
     * @return A configured {@code AlertDialog} object that should then be shown to the user.
     */
    public static AlertDialog createCustomDialog(final Context context, View inflatedView, String title, String message, boolean cancelable, final CustomDialogListener callback) {
        // The cast requires an Activity and throws ClassCastException otherwise. The Activity's
        // decor view is read later, in the show listener.
        final Activity ctx = (Activity) context;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppTheme_Dialog);

        if (inflatedView != null)
            builder.setView(inflatedView);
        if (title != null)
            builder.setTitle(title);
        if (message != null)
            builder.setMessage(message);

        if (callback != null) {
            builder.setPositiveButton(callback.getPositiveMessage(), ((dialog, which) -> callback.onDialogPositiveClick()))
                    .setNegativeButton(callback.getNegativeMessage(), ((dialog, which) -> callback.onDialogNegativeClick()))
                    .setNeutralButton(callback.getNeutralMessage(), ((dialog, which) -> callback.onDialogNeutralClick()))
                    .setOnDismissListener(dialog -> callback.onDimiss());
        }

        // The window starts non-focusable so showing it does not take focus before the activity's
        // system UI visibility is copied onto it. The show listener then copies those flags and
        // clears the flag, so the dialog can receive input.
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setOnShowListener(dialog1 -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().getDecorView().setSystemUiVisibility(ctx.getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });

        return dialog;
    }

    // Width is the smaller of the screen width minus both horizontal margins and the configured
    // maximum. Example: 1080 px screen with 48 px margins gives 984, capped by a 900 px maximum to
    // 900. The dialog's own height is kept.
    public static void ajustDialogWidth(Activity context, AlertDialog dialog) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null)
            lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = Math.min(deviceWidth - 2 * context.getResources().getDimensionPixelSize(R.dimen.common_screen_horizontal_margin), context.getResources().getDimensionPixelSize(R.dimen.play_stats_max_width));
        lp.height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setAttributes(lp);
    }

    // True only when an active network exists and reports itself connected. Reading it needs the
    // ACCESS_NETWORK_STATE permission.
    public static boolean checkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    // Digests Base64(uppercased username, no line wrap) plus lesalt, then the password, so the
    // result is SHA-512(salt || password). Uppercasing makes the username part case-insensitive.
    // Returns null only if SHA-512 is unavailable.
    public static String getSHA512Pass(String password, String username) {
        String b64sha512 = null;
        try {
            String b64Name = Base64.encodeToString(username.toUpperCase().getBytes(), Base64.NO_WRAP);
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update((b64Name + lesalt).getBytes(Charset.forName("UTF-8")));
            byte[] sha512 = digest.digest(password.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : sha512) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving two lowercase digits. Example: byte 0x0A becomes 266, "10a", then "0a".
                // The 64-byte digest yields 128 characters.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            b64sha512 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("RedeEducação", "Error while hashing pass and name (SHA512 NoSuchAlgorithm): " + e.getMessage());
        }
        return b64sha512;
    }

    public static byte[] decrypt(Context context, byte[] encryptedData) throws NoSuchAlgorithmException, InvalidKeyException, IOException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, InvalidAlgorithmParameterException {
        // ISO-8859-1 maps every byte to exactly one char and back, so binary key, IV and
        // ciphertext bytes survive the string split and getBytes round trip.
        String sepData = new String(encryptedData, "ISO-8859-1");
        String[] temp = sepData.split(new String(cryptSep[0].getBytes(), "ISO-8859-1"));
        if (temp.length < 2)
            throw new InvalidKeyException("Content split doesn't have 2 parts as expected!");

        //Separate the encrypted AES key and the IV from the encrypted content
        String[] aesTemp = temp[0].split(new String(cryptSep[1].getBytes(), "ISO-8859-1"));
        if (aesTemp.length < 2)
            throw new InvalidKeyException("AES split doesn't have 2 parts as expected!");

        //Decrypt the encrypted AES key with the RSA key and set it in a SecretKeySpec object
        byte[] decodedAESKey = decryptRSA(context, aesTemp[0].getBytes("ISO-8859-1"));
        SecretKeySpec keySpec = new SecretKeySpec(decodedAESKey, 0, decodedAESKey.length, "AES");

        //Get the IV (Initialization Vector) to initialize our cipher
        IvParameterSpec ivParams = new IvParameterSpec(aesTemp[1].getBytes("ISO-8859-1"));

        //Finally decrypt the data using our algorithm and parameters and return it
        Cipher aesCipher = Cipher.getInstance(cipher);
        aesCipher.init(Cipher.DECRYPT_MODE, keySpec, ivParams);

        // The ciphertext is everything after the first separator, and the cipher mode and padding
        // must match those used by encrypt.
        return aesCipher.doFinal(temp[1].getBytes("ISO-8859-1"));
    }

    // Each call makes a fresh random AES-256 key and 16-byte IV, encrypts the data with AES-CBC,
    // and RSA-encrypts the key. The output is wrapped key, separator [1], IV, separator [0],
    // ciphertext, the exact order decrypt expects.
    public static byte[] encrypt(Context context, byte[] dataToEncrypt) throws NoSuchAlgorithmException, InvalidKeyException, IOException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, InvalidAlgorithmParameterException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        //Generate our AES key and IV to encrypt the content
        byte[] iv = new byte[aesKeySizes[1] / 8];
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(aesKeySizes[0]);
        SecretKey secretKey = keyGen.generateKey();
        new SecureRandom().nextBytes(iv);
        IvParameterSpec ivParams = new IvParameterSpec(iv);

        Cipher aesCipher = Cipher.getInstance(cipher);
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);

        byte[] encData = aesCipher.doFinal(dataToEncrypt);

        out.write(encryptRSA(context, secretKey.getEncoded()));
        out.write(cryptSep[1].getBytes());
        out.write(ivParams.getIV());
        out.write(cryptSep[0].getBytes());
        out.write(encData);

        return out.toByteArray();
    }

    /**
     * Decrypts the encrypted AES key using the public RSA key from the app's assets.
     * @param context The context used to open the key file
     * @param AESKey The encrypted AES key
     * @return The unencrypted AES key
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private static byte[] decryptRSA(Context context, byte[] AESKey) throws NoSuchAlgorithmException, InvalidKeyException, IOException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException {
        // The RSA padding here and in encryptRSA must match for the wrapped key to round-trip.
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, getRSAKey(context));

        return rsaCipher.doFinal(AESKey);
    }

    private static byte[] encryptRSA(Context context, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, IOException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException {
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.ENCRYPT_MODE, getRSAKey(context));
        return rsaCipher.doFinal(data);

    }

    // Reads the PEM asset named by DataHandler.getRsaKeyFile(), strips the header and footer
    // lines, Base64-decodes the rest (the decoder skips leftover line breaks), and parses it as an
    // X.509 public key. Each encrypt or decrypt call rereads the asset.
    private static Key getRSAKey(Context context) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        InputStream keyInputStream = context.getAssets().open(DataHandler.getRsaKeyFile());
        byte[] buffer = new byte[keyInputStream.available()];
        int bytesRead = keyInputStream.read(buffer);
        if (bytesRead <= 0) {
            throw new IOException("The number of bytes read from the key was <= 0");
        }
        keyInputStream.close();

        //Decode then convert the key to a Key object
        String publicKeyPEM = new String(buffer);
        publicKeyPEM = publicKeyPEM.replace("-----BEGIN PUBLIC KEY-----", "");
        publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");
        byte[] encoded = Base64.decode(publicKeyPEM, Base64.DEFAULT);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
        KeyFactory kf = KeyFactory.getInstance("RSA");

        return kf.generatePublic(keySpec);
    }

    /** Hex digits used to translate bytes to text. **/
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Transforms an array of bytes into an hex string.
     */
    public static String bytesToHex(byte[] bytes) {
        // Two uppercase hex digits per byte. Example: 0xAF gives v = 175, 175 >>> 4 = 10 for 'A',
        // and 175 & 0x0F = 15 for 'F'. Unlike getSHA512Pass, the output is uppercase.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

}
