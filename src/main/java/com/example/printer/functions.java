/*
 * Gathers the helpers of a Bluetooth receipt-printing cash app: typed access to the private
 * "settings" preferences, receipt number and header text, dated log files under "sdcard/", printer
 * connection and raw byte output for headers, text and QR codes, and SHA-256 and AES-CTR routines
 * that build chained receipt values and encrypted turnover counters. connectprinter fills the
 * Bluetooth fields that getdevice, getsocket and getstream return, and the printing methods write
 * to whatever OutputStream they are given, normally the one from getstream. The "PRINTERTYPE"
 * preference chooses which byte sequences printheader, printtext and printImage send, and
 * connectprinter may rewrite it, so it should run before printing. encryptCTR reads its AES key
 * from the "rksv_key" preference, which must already hold Base64 text.
 */
package com.example.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zj.btsdk.BluetoothService;
import com.zj.btsdk.PrintPic;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import vcab.cash.R;

public class functions{

    /**
     * Adapter, socket, device and output stream are set only inside connectprinter; the getters
     * return null until a connection attempt has assigned them.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    BluetoothService mService = null;

    BluetoothDevice con_dev = null;

    OutputStream rkonlinestream;

    BitSet dots;

    /**
     * Returns the stream opened by the last successful connectprinter call; it stays null if no
     * socket ever connected.
     */
    public OutputStream getstream()
    {
        return mmOutputStream;
    }

    public BluetoothDevice getdevice()
    {
        return mmDevice;
    }

    public BluetoothSocket getsocket()
    {
        return mmSocket;
    }

    /**
     * Every preference helper in this class opens the same "settings" file, so a key written here
     * is readable through getprefs. commit() writes synchronously, which blocks the calling thread
     * until the value is stored.
     */
    public void savetoprefs (String Key, String Value, Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("settings",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Key,Value);
        editor.commit();
    }

    /**
     * Appends the message plus a ";" to the "cachedaddbeleg" string. Example: starting from no
     * stored value, caching "A" and then "B" leaves "A;B;".
     */
    public void cachedata(String message,Context context)
    {
        String cached = getprefs("cachedaddbeleg",context);
        cached += message+";";
        savetoprefs("cachedaddbeleg",cached,context);
    }

    /**
     * SharedPreferences has no double type, so the value is stored as its raw long bit pattern;
     * getpos reverses this exactly, with no rounding. Example: 2234.0 is saved as a long and read
     * back as 2234.0.
     */
    public void savepos (String Key, double Value, Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("settings",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(Key,Double.doubleToRawLongBits(Value));
        editor.commit();
    }
    public void saveprefint (String Key, int Value, Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("settings",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(Key,Value);
        editor.commit();
    }

    /**
     * Returns "" when the key is absent, so callers compare with "" and never receive null from a
     * missing key.
     */
    public static String getprefs(String Key,Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("settings",context.MODE_PRIVATE);
        return settings.getString(Key,"");
    }

    /**
     * A missing key reads as 0.
     */
    public int getprefint(String Key,Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("settings",context.MODE_PRIVATE);
        return settings.getInt(Key,0);
    }
    /**
     * A missing key reads as long 0, which converts to the double 0.0.
     */
    public double getpos(String Key,Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("settings",context.MODE_PRIVATE);
        return Double.longBitsToDouble(settings.getLong(Key,0));
    }

    /**
     * V must contain the views textView6 and textView7. Calendar.MONTH is zero-based, hence the
     * +1, and each field is zero-padded to two digits: hour 9 and minute 5 become "09:05".
     */
    public void setdatetime(View V)
    {
        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);
        int month = c.get (Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        TextView date = (TextView)V.findViewById(R.id.textView6);
        TextView time = (TextView)V.findViewById(R.id.textView7);
        date.setText(String.format("%02d", day)+"."+String.format("%02d", month)+"."+year);
        time.setText(String.format("%02d", hour)+":"+String.format("%02d", minute));

    }

    /**
     * Reads "Version" the same way getpos does. It returns true only when serverversion is
     * strictly greater than the stored one, so an equal version returns false, and a missing entry
     * counts as 0.0.
     */
    public boolean checkversion(double serverversion,Context context)
    {
        double storedversion = Double.longBitsToDouble(context.getSharedPreferences("settings",context.MODE_PRIVATE).getLong("Version",0));
        return !(serverversion <= storedversion);
    }

    /**
     * Returns the "Beleg_Kopfzeile" preference, but both the empty string and the literal text
     * "NULL" give "".
     */
    public String getheader(Context context)
    {
        String message = "";
        String Kopfzeile = getprefs("Beleg_Kopfzeile",context);
        if (Kopfzeile.equals("") || Kopfzeile.equals("NULL"))
        {
        }
        else
        {
            message = Kopfzeile;
        }
        return message;
    }

    /**
     * Rewrites German umlauts and ß as ASCII pairs before the text is turned into bytes for the
     * printer. Example: "Größe" becomes "Groesse".
     */
    public String replaceuml(String text)
    {
        return text.replace("ß","ss").replace("ä","ae").replace("Ä","Ae").replace("ü","ue").replace("Ü","Ue").replace("ö","oe").replace("Ö","Oe");
    }

    /**
     * "Beleg_Nummernformat" must contain a "/" with a digit count after it, otherwise
     * belegnrsplit[1] throws. The count becomes the zero-pad width of a format string. Example:
     * the format "WN/5" with number 42 gives "%05d" → "00042", and the "WN" prefix puts the
     * "Wagennummer" value and a "/" in front of it.
     */
    public String belegnummerntext(Context context,int belegnummer)
    {
        String[] belegnrsplit = getprefs("Beleg_Nummernformat",context).split("/");
        String belegnummeranzahl = "%0"+belegnrsplit[1]+"d";
        String formatedbelegnummer = String.format(belegnummeranzahl,belegnummer);

        String Beleg_Beleg = getprefs("Beleg_Beleg",context);
        String wagennummer = getprefs("Wagennummer",context);

        String belegnummerText;

        // Only the prefix decides the result; the "Beleg_Beleg" value leads to the same text in
        // both branches.
        if (belegnrsplit[0].equals("WN"))
        {
            if (Beleg_Beleg.equals("True"))
            {
                belegnummerText = wagennummer+"/"+formatedbelegnummer;
            }
            else
            {
                belegnummerText = wagennummer+"/"+formatedbelegnummer;
            }
        }
        else
        {
            if (Beleg_Beleg.equals("True"))
            {
                belegnummerText = formatedbelegnummer;
            }
            else
            {
                belegnummerText = formatedbelegnummer;
            }
        }
        return belegnummerText;
    }

    /**
     * Appends one line "timestamp - text" to a per-day file named year + two-digit month +
     * two-digit day + "-vcab.log" under the relative path "sdcard/". movefiles later sweeps these
     * files by their "vcab.log" suffix. If formatting fails, mydate stays "" and the line starts
     * with " - ".
     */
    public void appendLog(String text)
    {
        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);
        int month = c.get (Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        String mydate = "";
        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date date = new Date();
            System.out.println(dateFormat.format(date));
            mydate = (dateFormat.format(date));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // The path is relative, so where it resolves depends on the process working directory.
        File logFile = new File("sdcard/"+String.format("%02d", year)+String.format("%02d", month)+String.format("%02d", day)+"-vcab.log");
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            // FileWriter in append mode keeps earlier lines of the same day; the writer is closed
            // after every line, so nothing stays buffered between calls.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            Log.d("FILE",text);
            buf.append(mydate+" - "+text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes text as a bare line, with no timestamp, to the day's "-keys.log" file. The formatted
     * date is only printed to stdout and never reaches the file.
     */
    public void createkeys(String text)
    {
        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);
        int month = c.get (Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date date = new Date();
            System.out.println(dateFormat.format(date));
        }
        catch (Exception ex)
        {

        }

        File logFile = new File("sdcard/"+String.format("%02d", year)+String.format("%02d", month)+String.format("%02d", day)+"-keys.log");
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal alert with one "OK" button. The empty listener is enough, because clicking a
     * dialog button dismisses the AlertDialog by default.
     */
    public void showinfo(String header, String Text,Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle(header)
                .setMessage(Text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Only reports to stdout whether the input method is currently accepting text; it neither
     * shows nor hides the keyboard.
     */
    public void showkeyboard(Context context)
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm.isAcceptingText())
        {
            System.out.println("Keyboard is visible ############");
        }
        else
        {
            System.out.println("Keyboard is not visible *********");
        }
    }

    /**
     * Sends the text centred between two resets, followed by a line feed command of 2. Any
     * PRINTERTYPE containing "SPP-R200II" takes the first branch. The two branches differ only in
     * the byte after ESC "!" before the text (40 or 56). Write failures propagate to the caller.
     */
    public void printheader(OutputStream printer,String text,Activity activity) throws Exception
    {
        System.out.println("Print über -- "+getprefs("PRINTERTYPE",activity));
        if (getprefs("PRINTERTYPE",activity).contains("SPP-R200II"))
        {
            printer.write(0x1B);
            printer.write("@".getBytes());
            printer.write(0x1B);
            printer.write("d".getBytes());
            printer.write(0x02);

            printer.write(0x1B);
            printer.write("!".getBytes());
            printer.write(40);

            printer.write(0x1B);
            printer.write("a".getBytes());
            printer.write(0x01);
            printer.write(text.getBytes());
            printer.write(0x1B);
            printer.write("!".getBytes());
            printer.write(0x05);

            printer.write(0x1B);
            printer.write("d".getBytes());
            printer.write(0x02);
            printer.write(0x1B);
            printer.write("@".getBytes());
        }
        else {
            printer.write(0x1B);
            printer.write("@".getBytes());
            printer.write(0x1B);
            printer.write("d".getBytes());
            printer.write(0x02);

            printer.write(0x1B);
            printer.write("!".getBytes());
            printer.write(56);

            printer.write(0x1B);
            printer.write("a".getBytes());
            printer.write(0x01);
            printer.write(text.getBytes());
            printer.write(0x1B);
            printer.write("!".getBytes());
            printer.write(0x05);

            printer.write(0x1B);
            printer.write("d".getBytes());
            printer.write(0x02);
            printer.write(0x1B);
            printer.write("@".getBytes());
        }
    }

    /**
     * Unlike printheader, this compares PRINTERTYPE with equals, so only the exact value
     * "SPP-R200II" gets the reset/mode/alignment framing. Any other printer receives the raw text
     * bytes only.
     */
    public void printtext(OutputStream printer,String text,Activity activity) throws Exception
    {
        if (getprefs("PRINTERTYPE",activity).equals("SPP-R200II"))
        {
            printer.write(0x1B);
            printer.write("@".getBytes());

            printer.write(0x1B);
            printer.write("!".getBytes());
            printer.write(0x07);

            printer.write(0x1B);
            printer.write("a".getBytes());
            printer.write(0x00);
            printer.write(text.getBytes());
            printer.write(0x1B);
            printer.write("@".getBytes());
        }
        else
        {
            printer.write(text.getBytes());
        }
    }

    /**
     * Scans the bonded devices and picks the first one whose name equals the stored PRINTERTYPE or
     * either of two fixed printer names. It then opens an RFCOMM socket to that device and keeps
     * its output stream. The Printer argument is not read. Every exception is caught and printed,
     * so callers must check getstream() for null to find out whether the connection succeeded.
     */
    public void connectprinter(String Printer,Activity activity)
    {
        try
        {
            System.out.println("Printer: "+getprefs("PRINTERTYPE",activity));
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null)
            {
                System.out.println("Kein Bluetooth");
            }
            // Asking to enable Bluetooth only starts the system dialog; the code goes on to list
            // bonded devices without waiting for the user's answer.
            if (!mBluetoothAdapter.isEnabled())
            {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBluetooth, 0);
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices)
                {
                    System.out.println("Devices: "+device.getName()+" - MAC: "+ pairedDevices+" -- "+getprefs("PRINTERTYPE",activity));
                    if ((device.getName().equals(getprefs("PRINTERTYPE",activity))) || (device.getName().equals("SPP-R200III")) || (device.getName().equals("BlueTooth Printer")))
                    {
                        System.out.println("Device Gefunden");
                        mmDevice = device;
                        // An "SPP-R200III" device is stored as type "SPP-R200II", so the
                        // exact-match test in printtext and the contains test in printheader both
                        // take the SPP branch afterwards.
                        if (device.getName().equals("SPP-R200III"))
                        {
                            savetoprefs("PRINTERTYPE","SPP-R200II",activity);
                        }
                        // Two fixed values of the stored "IMEI" preference also force the SPP
                        // printer type.
                        if ((getprefs("IMEI",activity).equals("357359054843353")) || (getprefs("IMEI",activity).equals("357441050858989")))
                        {
                            savetoprefs("PRINTERTYPE","SPP-R200II",activity);
                        }
                        try
                        {
                            // A fixed RFCOMM service UUID. connect() blocks until the link is up
                            // or fails.
                            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                            mmSocket.connect();
                            mmOutputStream = mmSocket.getOutputStream();
                        }
                        catch (NullPointerException e)
                        {
                            System.out.println("erste NULL exception: "+e.toString());
                        }
                        catch (Exception e)
                        {
                            System.out.println("zweite normale Exception"+e.toString());
                            try
                            {
                                if (mmOutputStream != null) mmOutputStream.close();
                                mmSocket.close();
                            }
                            catch (NullPointerException ex)
                            {

                                System.out.println();
                            }
                            catch (Exception ex)
                            {
                                System.out.println();
                            }
                        }
                        // Stops at the first matching device whether or not its connection
                        // succeeded, so later matches are never tried.
                        break;
                    }
                }
            }
        }
        catch(NullPointerException e)
        {
            System.out.println(e.toString());
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
    }

    /**
     * Collects the names of files in "sdcard/" that contain the fixed text "26-vcab.log" into a
     * ";"-terminated list and stores it under "filenames". If the directory cannot be listed,
     * listFiles returns null and the resulting exception is printed, leaving the preference
     * unchanged.
     */
    public void readfiles(Context context)
    {
        try
        {
            String path = "sdcard/";
            System.out.println("Files Path: " + path);
            File f = new File(path);
            File[] file = f.listFiles();
            System.out.println("Files Size: " + file.length);
            String filename = "";
            for (int i = 0; i < file.length; i++)
            {
                if (file[i].getName().contains("26-vcab.log"))
                {
                    System.out.println("Files FileName:" + file[i].getName());
                    filename+= file[i].getName()+";";
                }
            }
            savetoprefs("filenames",filename,context);
        }
        catch (Exception ex)
        {
            System.out.println("Bei Readfile failed: "+ex.toString());
        }
    }

    /**
     * Creates "sdcard/vcablogs/" if it is missing and renames every "sdcard/" entry whose name
     * contains "vcab.log" into it. It then clears "filenames", which pairs with readfiles. The
     * result of renameTo is not checked, so a file that fails to move stays where it is silently.
     */
    public void movefiles(Context context)
    {
        try
        {
            File pathto = new File("sdcard/vcablogs/");
            String removeto = "sdcard/vcablogs/";
            if (!pathto.exists())
            {
                pathto.mkdirs();
            }
            String path = "sdcard/";
            System.out.println("Files Path: " + path);
            File f = new File(path);
            File[] file = f.listFiles();
            System.out.println("Files Size: " + file.length);
            for (int i = 0; i < file.length; i++)
            {
                if (file[i].getName().contains("vcab.log"))
                {
                    File from = new File(path + file[i].getName());
                    File to = new File(removeto + file[i].getName());
                    from.renameTo(to);
                }
            }
            savetoprefs("filenames","",context);
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
        }
    }

    /**
     * Skipped entirely when "Referenz_id" is "83". Otherwise it first prints a cash-register id
     * line built from "Wagenid", then the text as a QR code. SPP-type printers get native GS "(k"
     * commands. Other printers get a 200×200 bitmap rendered with ZXing and sent as raster bytes
     * through PrintPic.
     */
    public void printImage(OutputStream printer,String text,Context context) {

        if (!getprefs("Referenz_id",context).equals("83"))
        {
            String tid = "Kassenid: vcabcash."+getprefs("Wagenid",context)+"\n\n";
            try
            {
                printer.write(tid.getBytes());
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            if (getprefs("PRINTERTYPE",context).contains("SPP-R200II"))
            {
                try
                {
                    String qrshort = "(k";
                    byte[] data = text.getBytes();
                    printer.write(0x1D);
                    printer.write(qrshort.getBytes());
                    // The data length (text plus 3 bytes) is sent as a low and a high byte.
                    printer.write((data.length + 3) % 256);
                    // Example: a 300-byte text gives 303, sent as 47 (303 % 256) and 1 (303 /
                    // 256).
                    printer.write((data.length + 3) / 256);
                    printer.write(0x31);
                    printer.write(0x50);
                    printer.write(0x30);
                    printer.write(data);

                    // Three further fixed GS "(k" blocks follow, each declaring a 3-byte parameter
                    // length as the pair (3, 0). The last one comes after an ESC "a" selection and
                    // asks the printer to output the stored symbol.
                    printer.write(0x1D);
                    printer.write(qrshort.getBytes());
                    printer.write(3);
                    printer.write(0x00);
                    printer.write(0x31);
                    printer.write(0x45);
                    printer.write(0x33);

                    printer.write(0x1D);
                    printer.write(qrshort.getBytes());
                    printer.write(3);
                    printer.write(0x00);
                    printer.write(0x31);
                    printer.write(0x43);
                    printer.write(3);

                    System.out.println("QR Print");
                    printer.write(0x1B);
                    printer.write("a".getBytes());
                    printer.write(0x1);
                    printer.write(0x1D);
                    printer.write(qrshort.getBytes());
                    printer.write(3);
                    printer.write(0x00);
                    printer.write(0x31);
                    printer.write(0x51);
                    printer.write(0x30);
                    printer.write("\n\n".getBytes());

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            else
            {
                int width = 200;
                int height = 200;

                QRCodeWriter writer = new QRCodeWriter();
                BitMatrix matrix = null;
                try {
                    // If encoding fails, matrix stays null and the pixel loop below throws,
                    // because this catch only logs the error.
                    matrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height);
                }
                catch (WriterException ex)
                {
                    System.out.println("Hier ist der Fehler: "+ex.toString());
                }
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++)
                {
                    for (int y = 0; y < height; y++)
                    {
                        // Each matrix module maps to one pixel, so the bitmap has exactly the
                        // requested 200×200 size.
                        bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                String fname = "qr.png";

                // The PNG is a round-trip through storage: it has to be fully written and closed
                // here before PrintPic reads the same path below. Any earlier qr.png is deleted
                // first so no stale image is printed.
                File file = new File ("/mnt/sdcard/", fname);
                if (file.exists ()) file.delete ();

                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                PrintPic pg = new PrintPic();
                // The canvas is 576 dots wide and the 200-pixel image is drawn at its left edge.
                pg.initCanvas(576);
                pg.initPaint();
                pg.drawImage(0, 0, "/mnt/sdcard/qr.png");
                byte[] sendData = pg.printDraw();

                try {
                    printer.write(sendData);
                    printer.write("\n\n\n\n".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds the amount in cents to the running total stored as a double under "Gesamtumsatz", and
     * returns the new total. Example: a stored 1000.0 plus Summe 12.34 stores 2234.0; the amount
     * is rounded to whole cents first.
     */
    public long calccent(double Summe,Context context)
    {
        // Math.round turns the amount into whole cents before adding, so 12.345 becomes 1235, not
        // 1234.5. The total keeps growing through savepos and is truncated to long only in the
        // return value.
        double cent = Math.round(Summe*100);
        double gesamtalt = getpos("Gesamtumsatz",context);
        double gesamt = gesamtalt + cent;
        Log.d("UMSATZ",String.valueOf(gesamtalt)+" -- "+String.valueOf(cent)+" -- "+String.valueOf(gesamt));
        savepos("Gesamtumsatz",gesamt,context);
        return (long) gesamt;
    }

    /**
     * NO_WRAP gives a single line of standard Base64. URL_SAFE swaps "+" and "/" for "-" and "_".
     * Both keep "=" padding.
     */
    public static String base64Encoderksv(byte[] data, boolean isUrlSafe) {
        String encoder;
        String encodedString;
        if (isUrlSafe) {
            encoder = Base64.encodeToString(data, Base64.URL_SAFE);
        } else {
            encoder = Base64.encodeToString(data, Base64.NO_WRAP);
        }
        encodedString = encoder.replace("\r\n", "");
        return encodedString;
    }

    /**
     * The flag must match the one used for encoding, because the two alphabets differ in two
     * characters.
     */
    public static byte[] base64Decoderksv(String base64Data, boolean isUrlSafe) {
        byte[] decodedBytes;
        if (isUrlSafe) {
            decodedBytes = Base64.decode(base64Data, Base64.URL_SAFE);
        } else {
            decodedBytes = Base64.decode(base64Data, Base64.NO_WRAP);
        }
        return decodedBytes;
    }

    /**
     * Builds the chain value from the previous receipt's JWS text: the first 8 bytes of its
     * SHA-256 digest, Base64 encoded into 12 characters ending in one "=". The text is hashed in
     * the platform default charset. On NoSuchAlgorithmException the error is printed and null is
     * returned.
     */
    public String calculateChainValue(String previousReceiptJWSRepresentation)
    {
        // step 1: get previous receipt JWS representation
        String inputForChainCalculation=previousReceiptJWSRepresentation;
        String s = null;
        try {
            Log.d("SHA",inputForChainCalculation);
            // step 2: calculate SHA256 hash value of previous receipt
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(inputForChainCalculation.getBytes());
            byte[] digest = md.digest();

            // step 3: extract first 8 bytes of the hash value
            byte[] conDigest = new byte[8];

            System.arraycopy(digest, 0, conDigest, 0, conDigest.length);

            // step 4: Base64 encoding
            s = base64Encoderksv(conDigest, false);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Hashes the key text with SHA-256 and Base64-encodes the first 3 digest bytes. Three bytes
     * fill exactly one Base64 group, so the result is always 4 characters.
     */
    public static String calcCheckSumFromKey(String key) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        byte[] sha256hash = md.digest(key.getBytes());

        // extract first three bytes from hash value (write first three bytes of hash value into new byte array)
        byte[] sha256hashNbytes = new byte[3];
        System.arraycopy(sha256hash, 0, sha256hashNbytes, 0, 3);

        // get Base64 representation of first three bytes and replace trailing =
        String valSumCalc = base64Encoderksv(sha256hashNbytes,false).replace("=","");
        Log.d("HIERWICHTIG",valSumCalc);
        return valSumCalc;
    }

    /**
     * Encrypts the turnover counter with AES in CTR mode through the "BC" provider. The IV is the
     * first 16 bytes of the SHA-256 of concatenatedHashValue. The plaintext is a 16-byte block
     * whose first 8 bytes hold the counter in big-endian order and whose remaining bytes are zero.
     * Only the first 8 ciphertext bytes are kept and returned as Base64. The key length decoded
     * from "rksv_key" must be one AES accepts, otherwise init throws InvalidKeyException.
     */
    public static String encryptCTR(byte[] concatenatedHashValue, Long turnoverCounter, Context context) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        int turnOverCounterLengthInBytes = 8;

        // get hash value of concatenatedValue
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] hashValue = messageDigest.digest(concatenatedHashValue);

        // extract the first 16 bytes of the hash value
        byte[] concatenatedHashValuenew = new byte[16];
        System.arraycopy(hashValue, 0, concatenatedHashValuenew, 0, concatenatedHashValuenew.length);
        // create byte buffer
        ByteBuffer byteBufferIV = ByteBuffer.allocate(16); // 16 Bytes = 128 Bits, to write IV

        // set position='0' in byte buffer and write IV to buffer
        byteBufferIV.put(concatenatedHashValuenew);

        // transfer byte buffer to byte array
        byte[] IV = byteBufferIV.array();

        // read the Base64 encoded AES key from the settings
        byte[] keyBytes = base64Decoderksv(getprefs("rksv_key", context),false);

        // create AES key (and specify algorithm to create key)
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

        // create byte buffer, has to be of size 16 bytes for AES
        ByteBuffer byteBufferData = ByteBuffer.allocate(16); // 16 Bytes = 128 Bits

        // put long integer value into byte buffer (long has length 8 byte)

        // set position='0' in byte buffer and write data to buffer
        byteBufferData.putLong(turnoverCounter);

        // With 8 bytes, the two's-complement copy writes the same bytes that putLong already
        // placed, so the block does not change. A smaller length would overwrite only the leading
        // bytes with the counter's low-order bytes.
        byte[] data = byteBufferData.array();
        byte[] turnOverCounterByteRep = get2ComplementRepForLong(turnoverCounter,turnOverCounterLengthInBytes);
        System.arraycopy(turnOverCounterByteRep,0,data,0,turnOverCounterByteRep.length);

        // create IV parameter specification
        IvParameterSpec ivSpec = new IvParameterSpec(IV);

        // create cipher instance
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding","BC");

        // init cipher instance for encryption with key and IV
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        // encrypt data
        byte[] encryptedTurnOverValueComplete = cipher.doFinal(data);

        // CTR needs no padding, so the ciphertext is also 16 bytes. Because the stream cipher is
        // applied byte by byte, cutting it to 8 bytes leaves exactly the encrypted counter.
        byte[] encryptedTurnOverValue = new byte[turnOverCounterLengthInBytes];

        System.arraycopy(encryptedTurnOverValueComplete, 0, encryptedTurnOverValue, 0, turnOverCounterLengthInBytes);

        // Encrypted turn over counter is represented as a big endian byte array
        return base64Encoderksv(encryptedTurnOverValue,false);
    }


    /**
     * Returns the lowest n bytes of the big-endian encoding of value, for n from 1 to 8; any other
     * n throws IllegalArgumentException. Example: 258 with n=2 gives {1, 2}, and -1 with n=3 gives
     * {0xFF, 0xFF, 0xFF}. Higher bytes are dropped, so values that do not fit lose their upper
     * bits.
     */
    public static byte[] get2ComplementRepForLong(long value, int numberOfBytesFor2ComplementRepresentation) {
        if ((numberOfBytesFor2ComplementRepresentation < 1) || (numberOfBytesFor2ComplementRepresentation > 8)){
            throw new IllegalArgumentException();
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.putLong(value);
        byte[] longRep = byteBuffer.array();
        if(numberOfBytesFor2ComplementRepresentation!=8){
            byte[] byteRep = new byte[numberOfBytesFor2ComplementRepresentation];
            // The big-endian low-order bytes sit at the end of the 8-byte array, so the copy
            // starts at index 8-n.
            System.arraycopy(longRep,8-numberOfBytesFor2ComplementRepresentation,byteRep,0,numberOfBytesFor2ComplementRepresentation);
            return byteRep;
        } else{
            return longRep;
        }
    }

}
