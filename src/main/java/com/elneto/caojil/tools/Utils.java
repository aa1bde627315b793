/*
 * Static helpers used across the app: permission and network checks, system bar colouring, app
 * version lookup and dotted-version comparison, activity launch with a slide animation, same-day
 * checks on timestamps, and storage of a few identifiers in the private "config" preferences file.
 * The preference helpers come in set/get pairs over the same keys, so a get returns what the
 * matching set last wrote. WebActivity reads its token and account from that same file. Several
 * helpers print and swallow exceptions and fall back to a default result.
 */
package com.elneto.caojil.tools;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;

public class Utils {

    public static final int VERSION_CHECK_NO_UPDATE=1;//最新版本
    public static final int VERSION_CHECK_EXIT =2;//退出
    public static final int VERSION_CHECK_CONTINUE =3;//继续用

    /**
     * Asks the package manager about this app's own package, so it reports only whether the
     * permission is granted to this app.
     */
    public static boolean checkPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        return (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * 设置状态栏的颜色
     */
    public static void setWindowStatusBarColor(Activity context, int colors) {
        // -1 as the navigation colour leaves the navigation bar as the system draws it.
        setWindowStatusBarColor(context,colors,-1);
    }
    /**
     * Both colours are resource ids, resolved through getResources().getColor, not colour values.
     * On KitKat only the translucent flags take effect, and colours are set only from Lollipop on.
     * Any exception, such as an unknown resource id, is printed and ignored.
     */
    public static void setWindowStatusBarColor(Activity context, int colors,int navigationBarColor) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = context.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//有这句话才能设置状态栏的颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop the bars take the colours below, which a translucent bar ignores.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.setStatusBarColor(context.getResources().getColor(colors));
                    if(navigationBarColor!=-1)
                        window.setNavigationBarColor(context.getResources().getColor(navigationBarColor));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getLocalVersion(Context ctx) {
        // Returned when the package lookup throws.
        String localVersion = "1.0.0";
        try {
            PackageInfo packageInfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localVersion;
    }
    /**
     * Returns 0 for equal strings, a positive number when ver1 is newer and a negative one when
     * ver2 is newer; null sorts below any version. The result is the difference of the first
     * unequal parts, not just the sign: "3.0" against "1.5" gives 2.
     */
    public static int compareVersion(String ver1, String ver2) {

        if(ver1==null&&ver2==null)
            return  0;
        if(ver2==null)
            return  1;
        if(ver1==null)
            return -1;
        if (ver1.equals(ver2)) {
            Log.i("","======ver1.equals(ver2)");
            return 0;
        }else{
            Log.i("","======ver1  "+ver1+"  ver2 "+ver2);
            // split takes a regex, so the dot is escaped; an unescaped dot would match every
            // character and leave empty arrays.
            String[] verArr1 = ver1.split("\\.");
            String[] verArr2 = ver2.split("\\.");
            Log.i("","======verArr1  "+verArr1.length+"  verArr2 "+verArr2.length);
            return compareStringArr(verArr1,verArr2,0);

        }
    }
    /**
     * Walks both part arrays in step from index, recursing while the parts are numerically equal.
     * Example: "1.2.10" vs "1.2.9" matches 1 and 2, then returns 10 - 9 = 1; parsing as numbers
     * puts 10 above 9, which string order would not. If one array runs out first, the longer one
     * counts as newer, so "1.2" vs "1.2.0" gives -1.
     */
    public static int compareStringArr(String[] verArr1,String[] verArr2,int index){
        int re=0;
        if(verArr1.length>index&&verArr2.length>index){
            // A part that is not a number ends the walk with 0 at that level, so the versions
            // count as equal from there on.
            try {
                re = Integer.parseInt(verArr1[index]) == Integer.parseInt(verArr2[index]) ? compareStringArr(verArr1,verArr2,index+1): Integer.parseInt(verArr1[index]) - Integer.parseInt(verArr2[index]);
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
        }else if(verArr1.length>index){
            re=1;
        }else if(verArr2.length>index){
            re=-1;
        }else{
            Log.i("","======ver1.equals(ver2) index "+index);

        }
        return re;
    }
    /**
     * A null context and the lack of an active network both report false; otherwise the active
     * network's isAvailable decides.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

            return  mNetworkInfo != null ? mNetworkInfo.isAvailable():false;

        }
        return false;
    }

    /**
     * commit writes to disk before returning, under the same "config" file the other pairs here
     * use.
     */
    public static void setRestoredFinder(Context context, String stringExtra) {
        SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("finderId",stringExtra);
        edit.commit();
    }

    public static String getRestoredFinder(Context context) {
        SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return pref.getString("finderId",null);
    }
    public static void setRestoredSearcher(Context context, long stringExtra) {
        SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("searcherId",stringExtra);
        edit.commit();
    }

    /**
     * -1 is returned when no searcher id has been saved.
     */
    public static long getRestoredSearcher(Context context) {
        SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return pref.getLong("searcherId",-1);
    }
    /**
     * Only the device's MAC address is kept; getRestoredDevice rebuilds a device object from it.
     */
    public static void setRestoredDevice(Context context, BluetoothDevice stringExtra) {
        SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("btdevicemac",stringExtra.getAddress());
        edit.commit();
    }

    /**
     * Returns null when no address was saved; otherwise the adapter builds a device object for the
     * saved MAC.
     */
    public static BluetoothDevice getRestoredDevice(Context context, BluetoothAdapter bluetoothAdapter) {
        SharedPreferences pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String mac = pref.getString("btdevicemac",null);
        if(mac!=null){
            return bluetoothAdapter.getRemoteDevice(mac);
        }
        return null;
    }

    /**
     * 获取TextView文字的高度
     */
    public static double getViewTextHeight(TextView textView) {
        // The height comes from the font metrics of a fresh Paint at the view's text size, not
        // from the view's own layout: descent minus the negative ascent, rounded up. For ascent
        // -37.1 and descent 9.8 the result is 47.
        if (textView == null)
            return 0;
        final Paint paint = new Paint();
        paint.setTextSize(textView.getTextSize()); //textView为当前TextView的句柄
        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    }

    public static void toActivity(Activity context, Intent intent) {
        context.startActivity(intent);
        context.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    /**
     * The slide animation is applied only when the context is an Activity, because other contexts
     * have no transition to override.
     */
    public static void toActivity(Context context, Intent intent) {
        context.startActivity(intent);
        if(context instanceof Activity)
            ((Activity)context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    /**
     * Builds an explicit intent for cls within the caller's package.
     */
    public static void toActivity(Context context, Class<? extends Activity> cls) {
        Intent intent=new Intent();
        intent.setClassName(context,cls.getName());
        context.startActivity(intent);
        if(context instanceof Activity)
            ((Activity)context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    /**
     * Moves both times to midnight of their day in the device's default time zone and compares
     * those instants. So 00:05 and 23:50 of one date match, while 23:59 and 00:01 of the next date
     * do not. One Calendar is reused, which is why the first midnight is saved in time before the
     * second is computed.
     */
    public static boolean isInOneDay(long time1,long time2) {
        Calendar calDateA = Calendar.getInstance();
        calDateA.setTimeInMillis(time1);

        calDateA.set(Calendar.HOUR_OF_DAY, 0);
        calDateA.set(Calendar.MINUTE, 0);
        calDateA.set(Calendar.SECOND, 0);
        calDateA.set(Calendar.MILLISECOND, 0);
        long time=calDateA.getTimeInMillis();

        calDateA.setTimeInMillis(time2);
        calDateA.set(Calendar.HOUR_OF_DAY, 0);
        calDateA.set(Calendar.MINUTE, 0);
        calDateA.set(Calendar.SECOND, 0);
        calDateA.set(Calendar.MILLISECOND, 0);

        long timeInner=calDateA.getTimeInMillis();
        return time == timeInner;
    }

    public interface CheckUpdateCallback{
       public void onFinish(int checkResult);
    }
}
