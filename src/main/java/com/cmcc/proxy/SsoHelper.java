/*
 * Gathers device, SIM, network and location details from Android services and shell commands, and
 * wraps results into Bundle and JSONObject replies. Also provides AES, SHA-256, hex, reflection,
 * zip and stream-closing utilities, nearly all static, which catch their own failures and return
 * null, a default or a partly filled object instead of throwing. The only static state is the
 * channel handler that getAuthHandler chooses once and getImsi reuses. The instance state serves
 * one GBA attempt: startGba must run first, setting the handler, callback, context and a 10 s
 * timer. After that, onGbaResult lets only the first result through to the callback.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.cmcc.sso.dualsim.DualSimBase;
import com.cmcc.sso.dualsim.SsoDeviceInfo;
import com.cmcc.sso.dualsim.SsoDualSimAuth;
import com.cmcc.sso.dualsim.SsoSimAuth;
import com.cmcc.sso.dualsim.SsoSmsAuth;
import com.cmcc.sso.dualsim.TelephonyDualSim;
import com.cmcc.sso.net.AppInfoStore;
import com.cmcc.sso.net.Base64Codec;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供一些常用的帮助函数
 * 
 */
public class SsoHelper {

    // 自定义Timer，监测自建GBA结果是否超时
    private Timer timer;
    /**
     * Set anew by each startGba; its enabled flag, tested and cleared under its own lock, decides
     * whether onGbaResult still accepts a result.
     */
    private GbaResponseHandler gbaManager;
    /**
     * Caller's callback from startGba; onGbaResult skips delivery while it is null.
     */
    private GbaCallback callback = null;
    /**
     * Context saved by startGba so that onGbaResult can unbind the GBA service afterwards.
     */
    private Context context = null;
    /**
     * Created along with this helper and handed to every GbaResponseHandler that startGba builds;
     * it is the only field set at construction.
     */
    private GbaCallback eventHandler = new BundleCallback(this);
    /**
     * Process-wide cache filled by getAuthHandler; once non-null it is returned without checking
     * support again.
     */
    private static DualSimBase sharedAuth;

    /**
     * 获取通道验证的切换
     * 
     * @param context
     * @return SsoSimAuth SsoDualSimAuth SsoSmsAuth TelephonyDualSim
     */
    public static DualSimBase getAuthHandler(Context context) {
        // Only a non-null choice is cached; when no channel is supported the field stays null, so
        // every later call probes again and returns null.
        if (sharedAuth == null) {
            // Checks run in a fixed priority order and the first supported channel wins.
            if (SsoSimAuth.isSupported(context)) {
                sharedAuth = new SsoSimAuth(context);
            } else if (SsoDualSimAuth.isSupported()) {
                sharedAuth = new SsoDualSimAuth(context);
                // When the dual-SIM handler reports -1 for both states yet the device has several
                // SIMs, it is replaced by the telephony-based handler.
                if (sharedAuth.getState1() == -1
                        && sharedAuth.getState2() == -1
                        && TelephonyDualSim.hasMultiSim(context)) {
                    sharedAuth = new TelephonyDualSim(context);
                }
            } else if (SsoSmsAuth.isSupported(context)) {
                sharedAuth = new SsoSmsAuth(context);
            } else if (TelephonyDualSim.hasMultiSim(context)) {
                sharedAuth = new TelephonyDualSim(context);
            }
        }
        return sharedAuth;
    }

    /**
     * 构建返回结果Bundle
     * 
     * @param isSuccess
     *            : 请求是否成功
     * @param btId
     *            : GBA请求btId
     * @param gbaResult
     *            : GBA请求结果
     * @return Bundle
     */
    public static Bundle buildResultBundle(boolean isSuccess, String btId,
            String gbaResult) {
        Bundle values = new Bundle();
        values.putBoolean("success", isSuccess);
        // On failure the bundle carries only the false success flag; the btid and result entries
        // are added only on success.
        if (isSuccess) {
            values.putString("btid", btId);
            values.putString("", gbaResult);
        }
        return values;
    }

    /**
     * 利用反射机制调用方法
     * 
     * @param obj
     *            : 含有目标方法的对象
     * @param methodName
     *            : 目标方法名称
     * @param args
     *            : 目标方法参数
     * @return Object
     */
    public static Object invokeMethod(Object obj, String methodName,
            Object[] args) {
        Object result = null;
        try {
            Class<? extends Object> cls = obj.getClass();
            Method method;
            Class[] parameterType;
            // An empty args array looks up the no-argument overload directly; a null args array
            // throws here, and the catch below turns that into a null result.
            if (args.length == 0) {
                method = cls.getMethod(methodName);
            } else {
                // Parameter types come from the last method of this name declared by the object's
                // own class, so overloads are not told apart by the arguments, and a method that
                // is only inherited yields null types.
                parameterType = findParameterTypes(cls, methodName);
                method = cls.getMethod(methodName, parameterType);
            }
            if (method == null) {
                Log.e("ReflectionUtils", "无法获该函数");
            }
            method.setAccessible(Boolean.TRUE);
            // Any lookup, access or invocation failure, including an exception thrown by the
            // target, is printed and leaves the result null, so a null return from the target
            // looks the same as a failure.
            result = method.invoke(obj, args);
        } catch (Exception ex) {
            System.err.println(ex);
        }
        return result;
    }

    /**
     * 利用反射机制调用静态方法
     * 
     * @param className
     *            : 类全限定名
     * @param methodName
     *            : 目标方法名称
     * @param args
     *            : 目标方法参数
     * @return Object
     */
    public static Object invokeStaticMethod(String className,
            String methodName, Object[] args) {
        Object result = null;
        Method method = null;
        Class cls = null;
        try {
            cls = Class.forName(className);
            // Same overload rule as invokeMethod; because invoke gets a null target, the method
            // found must be static or the call fails and null is returned.
            Class[] parameterType = findParameterTypes(cls, methodName);
            method = cls.getMethod(methodName, parameterType);
            if (method == null) {
                Log.e("ReflectionUtils", "无法获该函数");
            }
            method.setAccessible(Boolean.TRUE);
            result = method.invoke(null, args);
        } catch (Exception ex) {
            System.err.println(ex);
        }
        return result;
    }

    /**
     * 获取手机CPUSerial
     * 
     * @return String
     */
    public static String readCpuSerial() {
        String serial = "";
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(process
                    .getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // Reads at most 99 lines and stops at the first one containing "Serial"; for
            // "Serial\t: abc123" the text after the first colon, trimmed, gives "abc123". Without
            // such a line the result keeps its initial value.
            for (int i = 1; i < 100; i++) {
                String str = input.readLine();
                if (str == null) {
                    break;
                }
                if (str.indexOf("Serial") >= 0) {
                    serial = str.substring(str.indexOf(":") + 1, str.length())
                            .trim();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The process is destroyed in every case, including after an IOException.
            if (process != null) {
                process.destroy();
            }
        }

        return serial;
    }

    /**
     * 获取系统属性
     * 
     * @param propName
     * @return String
     */
    public static String getSystemProperty(String propName) throws IOException,
            InterruptedException {
        String line = null;
        // Delegates to execForLine, so the result is the first output line of getprop, or null
        // when the command exits non-zero; IO and interrupt exceptions reach the caller.
        String command = "getprop " + propName;
        line = execForLine(command);
        return line;
    }

    /**
     * AES加密
     * 
     * @param key
     * @param cleartext
     * @return 加密后的BASE64字符串
     */
    public static String encryptAes(String key, String cleartext) {
        byte[] rawKey;
        byte[] result;
        try {
            // Key bytes use the platform default charset and must form a valid AES key length of
            // 16, 24 or 32 bytes, otherwise init throws and null is returned.
            rawKey = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is a fresh array of the cipher block size, 16 bytes for AES; decryptAes
            // builds its IV the same way, which is what lets the two methods pair up.
            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
            // The plaintext is always encoded as UTF-8, while the key uses the default charset;
            // the ciphertext is returned Base64-encoded through Base64Codec.
            result = cipher.doFinal(cleartext.getBytes("UTF-8"));
            return Base64Codec.encode(result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * SHA256签名
     * 
     * @param b
     * @return 返回签名后的十六进制字符串
     */
    public static String sha256Hex(byte[] b) {
        String shahex = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] sha = md.digest(b);
            shahex = bytesToHex(sha);
            Log.d("Sha256", shahex);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return shahex;
    }

    /**
     * 根据errorCode加载错误码类型
     * 
     * @param errorCode
     * @return
     */
    public static JSONObject buildErrorJson(int errorCode) {
        String errorString = "";
        // Each listed code selects its own message and any other code keeps the initial
        // errorString. The result goes through buildResultJson with randomSso -1, so no randomsso
        // key is written.
        switch (errorCode) {
        case 102001:
            errorString = "";
            break;
        case 102202:
            errorString = "";
            break;
        case 102203:
            errorString = "";
            break;
        case 102204:
            errorString = "";
            break;
        case 102302:
            errorString = "";
            break;
        default:
            break;
        }
        return buildResultJson(errorCode, errorString, -1);
    }

    /**
     * 构造只包含validCode的JSONObject
     * 
     * @param resultCode
     * @param validcode
     * @return
     */
    public static JSONObject buildValidCodeJson(int resultCode, String validcode) {
        JSONObject jsonObj = new JSONObject();
        try {
            // If validcode is null, JSONObject.put drops the key instead of storing a value.
            jsonObj.put("resultCode", resultCode);
            jsonObj.put("validcode", validcode);
        } catch (JSONException e) {
            e.printStackTrace();
            logInfo("JSONException : " + e.getMessage());
        }
        return jsonObj;
    }

    /**
     * 构造基本的返回JSONObject
     * 
     * @param resultCode
     * @param resultString
     * @param randomSso
     * @return
     */
    public static JSONObject buildResultJson(int resultCode,
            String resultString, long randomSso) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("resultCode", resultCode);
            // resultString is written only when it is non-null and non-empty, and randomsso only
            // when it is positive, so callers pass -1 or 0 to leave it out.
            if (!TextUtils.isEmpty(resultString)) {
                jsonObj.put("resultString", resultString);
            }
            if (randomSso > 0) {
                jsonObj.put("randomsso", randomSso);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logInfo("JSONException : " + e.getMessage());
        }
        return jsonObj;
    }

    /**
     * 构建多卡获取信息JSONObject
     * 
     * @param bundle
     * @return
     */
    public static JSONObject buildDualSimJson(Bundle bundle) {
        JSONObject jsonObj = new JSONObject();
        try {
            // Bundle.getInt gives 0 for a missing key, so an absent resultCode or dualsim shows up
            // as 0.
            jsonObj.put("resultCode", bundle.getInt("resultCode"));
            jsonObj.put("dualsim", bundle.getInt("dualsim"));
            String result = bundle.getString("dualsimData");
            if (!TextUtils.isEmpty(result)) {
                // dualsimData must hold JSON array text; if it does not parse, the JSONException
                // is caught and the object keeps the two keys already written.
                jsonObj.put("dualsimData", new JSONArray(result));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logInfo("JSONException : " + e.getMessage());
        }
        return jsonObj;
    }

    /**
     * 关闭closeable，抛错则打印后不再抛异常
     * 
     * @param closeable
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Releases a file lock without throwing: null is ignored and a failing release is only
     * printed, so cleanup code can call it unconditionally.
     */
    public static void releaseLock(FileLock lock) {
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据方法名称获取参数类型
     * 
     * @param cls
     * @param methodName
     * @return Class[]
     */
    public static Class[] findParameterTypes(Class cls, String methodName) {
        Class[] parameter = null;
        // getDeclaredMethods covers only methods declared by cls itself, of any visibility. When
        // several overloads share the name, the last one in the returned array wins, and no match
        // returns null.
        Method[] methods = cls.getDeclaredMethods();
        for (int i = 0, size = methods.length; i < size; i++) {
            if (methods[i].getName().equals(methodName)) {
                parameter = methods[i].getParameterTypes();
            }
        }
        return parameter;
    }

    /**
     * 查询目标应用信息
     * 
     * @param context
     * @param appId
     * @return String[]
     */
    public static String[] queryAppInfo(Context context, String appId) {
        // The stored value is split on commas, so "a,b,c" gives three elements, with trailing
        // empty fields dropped by split; a missing entry gives null rather than an empty array.
        String result = AppInfoStore.getString(context, appId, null);
        logInfo("appinfo query========================" + result);
        return (result != null) ? result.split(",") : null;
    }

    /**
     * 获取wlan0的MAC地址
     * 
     * @return String
     */
    public static String readWlanMac() {
        String mac = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(process
                    .getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            String str = "";
            // The loop ends at the first line read, so the result is that line trimmed, or null
            // when the command prints nothing or fails.
            while(str != null) {
                str = input.readLine();
                if(str != null) {
                    mac = str.trim();
                    break;
                }
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return mac;
    }

    /**
     * AES解密
     * 
     * @param key
     * @param cryptogram
     * @return 解密后的字符串
     */
    public static String decryptAes(String key, String cryptogram) {
        byte[] RCTEXT;
        String result = null;
        try {
            // Mirrors encryptAes: Base64 decoding, the same key bytes, a block-sized IV and PKCS5
            // padding, with the plaintext read as UTF-8. A wrong key, bad padding or bad Base64
            // leaves the result null.
            RCTEXT = Base64Codec.decode(cryptogram);
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
            byte[] result1 = cipher.doFinal(RCTEXT);
            result = new String(result1, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 字节数组转十六进制字符串
     * 
     * @param b
     * @return String
     */
    public static String bytesToHex(byte[] b) {
        StringBuffer shaHex = new StringBuffer();
        // Each byte is masked with 0xFF, so a negative byte reaches the formatter as a value from
        // 0 to 255 rather than a sign-extended int.
        for (int i = 0; i < b.length; i++) {
            shaHex.append(String.format("", b[i] & 0xFF));
        }
        // Uppercasing uses the default locale.
        return shaHex.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * 获取多帐号的json数据
     * 
     * @param bundle
     * @return
     */
    public static JSONObject buildUserListJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            // Values are copied from the bundle as raw objects; a missing key yields null, which
            // JSONObject.put treats as removing the key, so the reply may lack it.
            json.put("resultCode", bundle.get("resultCode"));
            json.put("userlist", bundle.get("userlist"));
        } catch (JSONException e) {
            e.printStackTrace();
            logInfo("JSONException : " + e.getMessage());
        }
        return json;
    }

    /**
     * 网络是否可用
     * 
     * @param context
     * @return
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean isAvailabe = false;
        // No active network, or one not reported as available, gives false and is logged.
        if (ni != null && ni.isAvailable()) {
            isAvailabe = true;
        } else {
            logInfo("network is inavailabe");
        }
        return isAvailabe;
    }

    /**
     * 判断时间戳和系统时间是否同一天
     * 
     * @param statusTime
     * @return
     */
    public static boolean isSameDay(String statusTime) {
        // statusTime must be epoch milliseconds written in decimal; null or empty returns false at
        // once.
        if (TextUtils.isEmpty(statusTime)) {
            return false;
        } else {
            try {
                // A non-numeric string throws NumberFormatException, which the catch turns into
                // false.
                Date date = new Date(Long.valueOf(statusTime));
                // 时间戳的年月日
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date);
                // Day, month and year are compared in the default time zone and locale calendar,
                // so a timestamp counts as today only when it falls on the same local date as now.
                int dataDay = cal1.get(Calendar.DATE);
                int dataMonth = cal1.get(Calendar.MONTH);
                int dataYear = cal1.get(Calendar.YEAR);
                // 获取当前系统时间
                cal1.setTime(new Date());
                return dataDay == cal1.get(Calendar.DATE)
                        && dataMonth == cal1.get(Calendar.MONTH)
                        && dataYear == cal1.get(Calendar.YEAR);
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * 
     * description : 获取指定应用的签名信息
     * 
     * @param packageName
     * @return byte[]
     */
    public static byte[] getAppSignature(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        // 如果请求的是自身包名，则直接查询本应用的包信息
        if (context.getPackageName().equalsIgnoreCase(packageName)) {
            PackageInfo selfPackageInfo = null;
            try {
                selfPackageInfo = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            if (selfPackageInfo.packageName.equals(packageName)) {
                return selfPackageInfo.signatures[0].toByteArray();
            }
        }

        // Scans all installed packages with their signatures; only the first signature of the
        // first exact-name match is returned, and no match gives null.
        List<PackageInfo> packageInfos = pm
                .getInstalledPackages(PackageManager.GET_SIGNATURES);
        // 需要检查的签名
        for (PackageInfo pi : packageInfos) {
            if (pi.packageName.equals(packageName)) {
                return pi.signatures[0].toByteArray();
            }
        }
        return null;
    }

    /**
     * 获取CPU ABI
     * 
     * @return String
     */
    public static String getCpuAbi() {
        // Build.CPU_ABI is compared against a fixed set of names; each match picks its own result,
        // while an unmatched value is logged and null is returned.
        String abi = Build.CPU_ABI;
        String result = null;
        if ("".equals(abi)) {
            result = "";
        } else if ("armeabi".equals(abi)) {
            result = "";
        } else if ("armeabi-v7a".equals(abi)) {
            result = "";
        } else if ("mips".equals(abi)) {
            result = "";
        } else if ("mips64".equals(abi)) {
            result = "";
        } else if ("".equals(abi)) {
            result = "";
        } else if ("".equals(abi)) {
            result = "";
        } else {
            Log.e("", "can't get CPU_ABI... " + abi);
        }
        return result;
    }

    public static String getImsi(Context context){
        SsoDeviceInfo.init();
        String imsi = null;
        // two SIMs give both IMSIs as a comma list
        DualSimBase dual = getAuthHandler(context);
        if (dual != null && dual.isDualSim() && !TextUtils.isEmpty(dual.getImsi1())
                && !TextUtils.isEmpty(dual.getImsi2())) {
            imsi = dual.getImsi1() + "," + dual.getImsi2();
        }
        // Otherwise falls back to the default subscriber ID from TelephonyManager, which may
        // itself be null.
        if(TextUtils.isEmpty(imsi)){
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = manager.getSubscriberId();
        }
        
        return imsi;
    }

    /**
     * 生成登录请求JSON Object
     * 
     * @param bundle
     * @return
     */
    public static JSONObject buildLoginJson(Bundle bundle) {

        int simId;
        String password;
        JSONObject jsonObj = new JSONObject();
        try {
            // resultCode is fixed at 102000 for every login reply built here.
            jsonObj.put("resultCode", 102000);
            jsonObj.put("passid", bundle.getString("passid"));
            jsonObj.put("token", bundle.getString("token"));
            password = bundle.getString("password");
            // Username and password are added only when a non-empty password exists; the username
            // itself is not checked.
            if (!TextUtils.isEmpty(password)) {
                jsonObj.put("username", bundle.getString("username"));
                jsonObj.put("password", password);
            }
            // A missing simId reads as 0 from the bundle, and any value outside 0 to 2 is turned
            // into -1, so 5 becomes -1.
            simId = bundle.getInt("simId");
            if (simId == 0 || simId == 1 || simId == 2) {
                jsonObj.put("simId", simId);
            } else {
                jsonObj.put("simId", -1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            logInfo("JSONException : " + e.getMessage());
        }
        return jsonObj;
    }

    public static void logDebug(String msg) {
        Log.d("", msg);
    }

    /**
     * Extracts every entry of the archive under outputDirectory, creating folders as needed, and
     * returns true only when all entries were written. Any IOException, including an entry path
     * that resolves outside the directory, stops extraction, leaves files already written in place
     * and returns false.
     */
    public static boolean unzipFile(String zipFileName, String outputDirectory) {

        ZipFile zipFile = null;
        FileOutputStream fileOut = null;
        InputStream entryStream = null;
        try {
            zipFile = new ZipFile(zipFileName);
            Enumeration<?> e = zipFile.entries();
            ZipEntry zipEntry = null;
            File file = new File(outputDirectory);
            file.mkdirs();
            // The canonical base is computed after the directory exists, so fileInside compares
            // against the fully resolved location.
            String basePath = new File(outputDirectory + File.separator)
                    .getCanonicalPath();
            while (e.hasMoreElements()) {
                zipEntry = (ZipEntry) e.nextElement();

                String fileName = zipEntry.getName();

                if (zipEntry.isDirectory()) {
                    // 获取部件的文件夹名
                    String name = zipEntry.getName();
                    // Drops the trailing separator of a directory entry, so "res/img/" becomes
                    // "res/img" before the containment check.
                    name = name.substring(0, name.length() - 1);
                    file = fileInside(basePath, outputDirectory + File.separator + name);
                    file.mkdirs();
                    continue;
                }
                // 装载文件
                if (fileName.lastIndexOf("\\") != -1) {
                    file = fileInside(basePath, outputDirectory
                            + File.separator
                            + fileName.substring(0, fileName.lastIndexOf("\\")));
                    file.mkdirs();
                }
                if (fileName.lastIndexOf("/") != -1) {
                    file = fileInside(basePath, outputDirectory
                            + File.separator
                            + fileName.substring(0, fileName.lastIndexOf("/")));
                    file.mkdirs();
                }

                // 保存文件路径
                String fileP = outputDirectory + File.separator
                        + zipEntry.getName();
                // Every output path passes through fileInside before its stream opens, so an entry
                // named "../x" is rejected with an IOException.
                file = fileInside(basePath, fileP);
                entryStream = zipFile.getInputStream(zipEntry);
                fileOut = new FileOutputStream(file);
                // Copies in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int length;

                while ((length = entryStream.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, length);
                }
                fileOut.flush();
                // 每个条目写完后关闭其输入输出流
                try {
                    entryStream.close();
                } catch (IOException ex) {
                }
                // Setting the streams to null after each close keeps the finally block from
                // closing them again; only streams left open by an exception are closed there.
                entryStream = null;
                try {
                    fileOut.close();
                } catch (IOException ex) {
                }
                fileOut = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // 关闭文件输入流
            if (entryStream != null) {
                try {
                    entryStream.close();
                } catch (IOException ex) {
                }
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException ex) {
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ex) {
                }
            }
        }
        return true;
    }

    private static File fileInside(String basePath, String path)
            throws IOException {
        // Canonicalising resolves ".", ".." and symbolic links before the prefix test.
        File f = new File(path);
        String target = f.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;
        // Accepts the base itself or anything under the base plus a separator; the separator keeps
        // "/data/out2" from matching base "/data/out". Example: "/data/out/../x" resolves to
        // "/data/x", fails both tests and throws.
        if (!target.equals(basePath) && !target.startsWith(prefix)) {
            throw new IOException("zip entry outside output directory: " + path);
        }
        return f;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    void onGbaResult(Bundle values) {
        // Test and clear happen under the handler's lock, so of several calls for one attempt only
        // the first passes and the rest return at once. A null gbaManager, meaning startGba never
        // ran, throws NullPointerException here.
        synchronized (gbaManager) {
            if (!gbaManager.isEnabled()) {
                return;
            } else {
                gbaManager.setEnabled(false);
            }
        }
        try {
            // Timer cancellation and service unbinding run before the callback; failure of either
            // is only logged and does not stop delivery.
            timer.cancel();
            GbaServiceManager.unbindGbaService(context);
        } catch (Exception e) {
            Log.w("", "gba callback overdue timer state invalid!");
        }
        if (callback != null) {
            callback.onResult(values);
        }
    }

    public static void logInfo(String msg) {
        Log.i("", msg);
    }

    /**
     * 获取IMEI
     * 
     * @param context
     * @return
     */
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, such as a missing permission, is caught and null returned; null is
            // also returned when the device reports no ID.
            imei = tm.getDeviceId();
        } catch (Exception e) {
            Log.d("", "getIMEI() failed...");
        }
        return imei;
    }

    /**
     * 
     * description : 打印warn
     * 
     * @param msg
     */
    public static void logWarn(String msg) {
        Log.w("", msg);
    }

    public static String getIccid(Context context) {
        String iccid = null;
        try {
            TelephonyManager phoneMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            iccid = phoneMgr.getSimSerialNumber(); // 取出ICCID
        } catch (Exception e) {
            Log.d("", "getIccid() failed...");
        }
        return iccid;
    }

    /**
     * 打印Error日志
     * 
     * @param msg
     */
    public static void logError(String msg) {
        Log.e("", msg);
    }

    /**
     * 获取当前手机cellid
     * 
     * @return cellid
     */
    public static String getCellId(Context context) {
        String cellId = null;
        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The cast fails on non-GSM cell locations, and a null location fails on getCid; both
            // land in the catch and return null. Otherwise the cell ID is rendered as a decimal
            // string.
            GsmCellLocation location = (GsmCellLocation) manager
                    .getCellLocation();

            cellId = new StringBuilder()
                    .append(location.getCid()).toString();
        } catch (Exception e) {
            Log.d("", "getCellId() failed...");
        }
        return cellId;
    }

    /**
     * SHA256签名
     * 
     * @param text
     * @return 返回签名后的十六进制字符串
     */
    public static String sha256(String text) {
        String shahex = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The text is encoded as UTF-8 before hashing and then passed to bytesToHex; either
            // checked failure returns the initial value.
            byte[] sha = md.digest(text.getBytes("UTF-8"));
            shahex = bytesToHex(sha);
            Log.d("Sha256", shahex);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return shahex;
    }

    /**
     * 获取SSID
     * 
     * @return ssid
     */
    public static String getWifiSsid(Context context) {
        String SSID = null;
        try {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            SSID = info.getSSID();
        } catch (Exception e) {
            Log.d("", "getSSID() failed...");
        }
        return SSID;
    }

    /**
     * 将16进制字符串转为对应的byte数组，如字符串是FF，则转为（byte)0XFF
     * 
     * @param str
     *            16进制字符串
     * @return 对应的byte数组
     */
    public static byte[] hexToBytes(String str) {
        // Characters are taken as default-charset bytes, two per output byte; an odd trailing
        // character is ignored and a non-hex character throws NumberFormatException. Example: "1F"
        // gives 1 shifted left by 4, OR F, which is 0x1F.
        byte[] source = str.getBytes();
        byte[] ret = new byte[source.length / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) ((Integer.parseInt(new String(new byte[] { source[i << 1] }), 16) << 4) | Integer
                    .parseInt(new String(new byte[] { source[(i << 1) + 1] }), 16));
        }
        return ret;
    }

    /**
     * 获取LAC
     * 
     * @return lac
     */
    public static int getLac(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            GsmCellLocation location = (GsmCellLocation) manager
                    .getCellLocation();
            int lac;
            // A null location returns 0, while any exception, such as a failed cast, returns -1,
            // so callers can tell the two apart.
            if (location == null) {
                lac = 0;
                Log.d("ERROR", "");
            } else {
                lac = location.getLac();
            }
            return lac;
        } catch (Exception e) {
            Log.d("", "getLAC() failed...");
        }
        return -1;
    }

    /**
     * 执行shell命令，读取命令行第一行输出
     * 
     * @param command
     *            : 执行的命令
     * @return String
     */
    private static String execForLine(String command) throws IOException,
            InterruptedException {
        String line = null;
        Process process = Runtime.getRuntime().exec(command);
        // waitFor blocks until the command exits; output is read only after exit code 0, otherwise
        // the result is null.
        if (process.waitFor() == 0) {
            InputStream in = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in));
            try {
                line = reader.readLine();
            } finally {
                in.close();
            }
        }
        return line;
    }

    /**
     * 通过网络运营商代码获取手机MNC
     * 
     * @return mnc
     */
    public static String getMnc(Context context) {
        String mnc = null;
        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The network operator string is MCC followed by MNC, so substring(3) drops the
            // three-digit MCC; "12345" gives "45".
            String imsi = manager.getNetworkOperator();

            GsmCellLocation location = (GsmCellLocation) manager
                    .getCellLocation();
            // The MNC is taken only when a cell location exists; an operator string shorter than
            // three characters makes substring throw, which returns null.
            if (location == null) {
                Log.d("ERROR", "");
            } else {
                mnc = imsi.substring(3);
            }
        } catch (Exception e) {
            Log.d("", "getMNC() failed...");
        }
        return mnc;
    }

    /**
     * 获取BSSID
     * 
     * @return bssid
     */
    public static String getWifiBssid(Context context) {
        String bssid = null;
        try {
            // 取得WifiManager对象
            WifiManager mWifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            // 取得WifiInfo对象
            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
            bssid = mWifiInfo == null ? null : mWifiInfo.getBSSID();
        } catch (Exception e) {
            Log.d("", "getMNC() failed...");
        }
        return bssid;
    }

    /**
     * 获取地理位置信息，并返回JSONObject对象
     * 
     * @return JSONObject
     */
    public static JSONObject getLocationJson(Context context) {
        LocationManager locationManager;
        String serviceName = Context.LOCATION_SERVICE;
        locationManager = (LocationManager) context
                .getSystemService(serviceName);
        Location location = null;
        JSONObject json = new JSONObject();
        try {
            // The last GPS fix is preferred and the network provider is the fallback; no fix from
            // either leaves the object empty.
            location = locationManager.getLastKnownLocation("gps");
            if (location == null) {
                Log.d("", "network location");
                location = locationManager.getLastKnownLocation("network");
            }
            if (location != null) {
                json.put("latitude", location.getLatitude()); // 纬度
                json.put("longitude", location.getLongitude()); // 经度
            }
        } catch (Exception e) {
            Log.d("", "getMNC() failed...");
        }
        return json;
    }

    /**
     * 启动GBA操作
     * 
     * @param context
     * @param callback
     * @param isMulti
     */
    public final void startGba(Context context, GbaCallback callback,
            boolean isMulti) {
        // Each call replaces the handler, callback and context, so a later startGba takes over
        // from an earlier one; enabling before arming the timer is what lets onGbaResult accept
        // the first result.
        gbaManager = new GbaResponseHandler(context, eventHandler);
        gbaManager.setEnabled(true);
        this.callback = callback;
        this.context = context;
        try {
            timer = new Timer();
            TimeoutTask task = new TimeoutTask(this);
            // The timer is armed before waiting, so the 10 s limit counts from the start of the
            // attempt.
            timer.schedule(task, 10000); // 10s 后执行任务TimeoutTask
            int count = 0;
            // Polls for the shared service every 500 ms, at most 25 times, about 12.5 s, which
            // outlasts the 10 s timer; the isEnabled check below skips initialization if a result
            // was already delivered meanwhile.
            while (GbaServiceManager.service == null && count++ < 25) {
                Log.d("", "the " + (count) + "th wait, " + (count + 1) * 500
                        + "ms total");
                Thread.sleep(500);
            }
            if (GbaServiceManager.service == null) {
                Log.d("", "open gba proxy failed , start trying other types...");
                // No service after polling is reported as failure through onGbaResult, whose
                // enabled flag makes this a no-op if a result already went out.
                onGbaResult(buildResultBundle(false, null, null));
            } else if (gbaManager.isEnabled()) {
                GbaServiceManager.service.GBAInitialize(false, gbaManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("", "gba initialize error!");
            // Any exception, including an interrupted sleep, is reported as failure in the same
            // way.
            onGbaResult(buildResultBundle(false, null, null));
        }
    }
}
