/*
 * Keeps a table of countries parsed from a JSON file and answers lookups by ISO code, calling code
 * and mobile prefix. The table comes from a downloaded copy under StoragePaths.countriesDir, with
 * the bundled R.raw.countries resource as the fallback. Each lookup calls ensureLoaded before it
 * reads the maps, and loadCountries installs a parse only when it holds at least 200 countries.
 * splitRegionNumbers and normalizeNumber use that table to turn free-form phone strings into
 * candidate code/number pairs. Separately, loadAllBuddies and loadBuddiesByRawId read Android's
 * contacts provider, first raw contacts and then their phone and structured-name rows, and turn
 * each phone number into a ContactBuddy.
 */
package com.cyvabex.im.contact;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.cyvabex.im.R;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.phonenumbers.PhoneNumberFormatter;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodes {
    /**
     * Null means no load has succeeded yet, and ensureLoaded uses that as its "not loaded" test.
     * Keys are each JSON entry's "iso" value, so a later entry with the same ISO replaces an
     * earlier one.
     */
    private static ConcurrentHashMap<String, CountryInfo> countriesByIso;
    /**
     * Filled only by loadCountries and only for the eleven ISO codes it lists. It maps a calling
     * code to one chosen country, so getCountryByRegion and resolveCountry prefer that country
     * over any other entry with the same code. Entries are put on every load and never removed.
     */
    private static ConcurrentHashMap<String, CountryInfo> countriesByCallingCode = new ConcurrentHashMap<>();


    /**
     * Builds one ContactBuddy per non-empty phone row of the given raw contact, then writes name
     * parts from that contact's structured-name row into every buddy built. Each query catches and
     * logs its own exceptions, so a failure returns whatever was collected so far. A null contact
     * or empty rawId gives an empty list.
     */
    private static List<ContactBuddy> loadBuddies(RawContact currentrRawContact){
        List<ContactBuddy> buddies = new ArrayList<>();
        if(currentrRawContact == null || TextUtils.isEmpty(currentrRawContact.rawId)){
            return buddies;
        }

        //通讯录联系人
        Uri phoneUri  = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.SYNC1,
                ContactsContract.CommonDataKinds.Phone.SYNC2,
        };

        String select_phone = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " =? ";
        String[] params_phone = new String[]{currentrRawContact.rawId};
        String sortOrder = "sort_key";
        try {
            Cursor phoneCursor = AppEnv.getAppContext().getContentResolver().query(phoneUri, projection, select_phone, params_phone, sortOrder);

            //根据 rawContactID  获取名字
            FriendiumLog.debug("loadAllContact    phoneCursor = "+ (phoneCursor == null ? "null" : phoneCursor.getCount()));

            // moveToFirst is false on an empty cursor, so the do-while body runs only when at
            // least one row exists.
            if(phoneCursor != null && phoneCursor.moveToFirst()) {
                String number, contactUin, contactPhone;
                do {
                    number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    contactUin = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SYNC1));
                    contactPhone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SYNC2));
                    String sort = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    FriendiumLog.debug("loadAllContact  phone = " + number + " , displayName = " + name + " , uin = " + contactUin + " , sync = " + contactPhone + " , phoneId = " + sort + "  accountType = " + currentrRawContact.accountType + "   accountName = " + currentrRawContact.accountName);

                    // A continue inside a do-while still evaluates moveToNext, so skipping a row
                    // moves on to the next one rather than ending the loop.
                    if (TextUtils.isEmpty(number)) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(contactUin)) {
                        try {
                            // A row is dropped only when SYNC1 parses to a positive number and
                            // SYNC2 is empty, e.g. SYNC1 "1001" with no SYNC2. A SYNC1 of "0" or a
                            // negative value is kept, and an empty SYNC1 skips this check
                            // entirely.
                            if (Long.valueOf(contactUin) > 0 && TextUtils.isEmpty(contactPhone)) {
                                continue;
                            }
                        } catch (Exception ignored) {
                            //uin 不是数字时照常添加
                        }
                    }

                    ContactBuddy buddy = new ContactBuddy();
                    // lastName keeps the number exactly as stored and firstName holds its
                    // normalizeNumber form, e.g. "+86 138-0000" becomes "+861380000".
                    buddy.setLastName(number);
                    buddy.setFirstName(normalizeNumber(number));
                    buddy.setAlias(currentrRawContact.version);
                    // Joining the raw contact id and the phone row _ID gives one key per number:
                    // raw id "12" and row "345" give "12_345", so two numbers of one contact stay
                    // distinct.
                    buddy.setUserName(currentrRawContact.rawId + "_" + sort);
                    buddy.setMute(false);
                    // Avatar and region start empty and are overwritten below only if a
                    // structured-name row is found.
                    buddy.setAvatar("");
                    buddy.setRegion("");
                    buddy.setExt(contactPhone);
                    buddies.add(buddy);
                } while (phoneCursor.moveToNext());
            }
            if(phoneCursor != null){
                phoneCursor.close();
            }
        } catch (Exception e){
            FriendiumLog.error("loadAllContact getContactFromCursor Exception = " + e.getMessage());
        }

        // The name query runs only when some phone row survived, because its results are written
        // only into those buddies.
        if(!buddies.isEmpty()){
            //获取名字
            String[] proj_photo = {"data2",//first_name
                    "data3",//lastName
                    "data5",//midleName
                    "data9",
                    "data7",
                    "data8",
                    "data6",
                    "data4"};
            Uri contactUri = ContactsContract.Data.CONTENT_URI;
            // Limiting MIMETYPE to StructuredName rows makes the generic data columns carry name
            // parts. Under ContactsContract, data2 is the given name, data3 the family name, data4
            // the prefix, data5 the middle name and data6 the suffix.
            String select = "raw_contact_id" + " =? and " + ContactsContract.Data.MIMETYPE + " =? ";
            String[] param = new String[]{currentrRawContact.rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            String sort = "sort_key";
            try {
                Cursor cursor = AppEnv.getAppContext().getContentResolver().query(contactUri, proj_photo, select, param, sort);
                FriendiumLog.debug("loadAllContact    cursor = " + (cursor == null ? "null" : cursor.getCount()));

                // Only the first matching row is read, and any further structured-name rows are
                // ignored.
                if(cursor != null && cursor.moveToFirst()) {
                    String firstName = cursor.getString(cursor.getColumnIndex("data2"));
                    String lastName = cursor.getString(cursor.getColumnIndex("data3"));
                    String middleName = cursor.getString(cursor.getColumnIndex("data5"));
                    String raw_lastName = cursor.getString(cursor.getColumnIndex("data6"));
                    String titleName = cursor.getString(cursor.getColumnIndex("data4"));

                    // These null checks turn missing parts into empty strings, so the
                    // concatenations below never produce the text "null".
                    if(firstName == null){
                        firstName = "";
                    }

                    if(lastName == null){
                        lastName = "";
                    }

                    if(middleName == null){
                        middleName = "";
                    }

                    if(raw_lastName == null){
                        raw_lastName = "";
                    }

                    if(titleName == null){
                        titleName = "";
                    }


                    // Every number of this contact gets the same name. Avatar holds prefix, given
                    // and middle names joined without separators, and region holds family name
                    // plus suffix, e.g. "Dr"+"Ann"+"" and "Lee"+"".
                    for (ContactBuddy buddy : buddies) {
                        buddy.setAvatar(titleName + firstName + middleName);
                        buddy.setRegion(lastName + raw_lastName);
                    }

                }

                if(cursor != null){
                    cursor.close();
                }
            } catch (Exception e){
                FriendiumLog.error("loadAllContact getContactFromCursor Exception = " + e.getMessage());
            }
        }

        return buddies;
    }


    /**
     * Returns each plausible split of a phone string into "+code" and local number. The map is
     * keyed by region, so there is at most one entry per region and the first split stored for it
     * wins. The list follows HashMap order, which is not fixed. An empty or digit-free input gives
     * an empty list.
     */
    public static List<RegionNumber> splitRegionNumbers(String number){
        Map<String,RegionNumber> map = new HashMap<>();
        number = normalizeNumber(number);
        if(TextUtils.isEmpty(number)){
            return new ArrayList<>(map.values());
        }

        //首先去掉号码前面带0或00的情况
        if(number.startsWith("00")){
            // "008613800000000" becomes "+8613800000000"; in the branch below, a single leading
            // zero is dropped, so "013800000000" becomes "13800000000".
            number = "+" + number.substring(2, number.length());
        } else if(number.startsWith("0")){
            number = number.substring(1, number.length());
        }

        List<CountryInfo> codes = getAllCountries();
        for(CountryInfo info : codes){
            String code = info.code;
            // Each country whose code begins the number adds a candidate, so one number can yield
            // several regions, e.g. "8613800000000" with code "86" gives "+86" and "13800000000".
            if(number.startsWith(code)){
                //1. 号码直接以国码开头
                String region = "+" + code;
                String val = number.substring(code.length());
                RegionNumber data = new RegionNumber(region, val);
                if (!map.containsKey(region)) {
                    map.put(region, data);
                }
            } else if(number.startsWith("+" + code)){
                //2. 号码以 + 加国码开头
                String region = "+" + code;
                // The extra 1 skips the "+" as well as the code digits, so "+8613800000000" with
                // code "86" leaves "13800000000".
                String val = number.substring(code.length() + 1);
                RegionNumber data = new RegionNumber(region, val);
                if (!map.containsKey(region)) {
                    map.put(region, data);
                }
            }
        }

        //3. 如果号码字符串本身不带国号，加上我们自己的国号 region 带+
        if(!number.startsWith("+") && AccountManager3.getInstance().isLoggedIn()){
            String region = AccountManager3.getInstance().getRegion();
            RegionNumber data = new RegionNumber(region, number);
            if (!map.containsKey(region)) {
                map.put(region, data);
            }
        }

        return new ArrayList<>(map.values());
    }


    /**
     * Keeps only ASCII digits and plus signs, and also turns the character 65291 into '+'. Spaces,
     * dashes, brackets and letters are dropped, e.g. "+86 (138) 000-0000" becomes "+861380000000".
     * Null or empty input returns "".
     */
    public static String normalizeNumber(String number){
        if(TextUtils.isEmpty(number)){
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char charAt = number.charAt(i);
            if (charAt != '+' && charAt != 65291) {
                if (charAt < '0' || charAt > '9') {
                    continue;
                }
                stringBuilder.append(charAt);
            } else {
                stringBuilder.append('+');
            }
        }

        number = stringBuilder.toString();
        // A trailing '+' removes every '+' in the string, and one is put back in front if the
        // string began with '+'. For example, "123+" gives "123", "+12+" gives "+12", and a lone
        // "+" gives "".
        if(!TextUtils.isEmpty(number) && number.endsWith("+")){
            String digits = number.replace("+", "");
            if(!TextUtils.isEmpty(digits)){
                number = number.startsWith("+") ? "+" + digits : digits;
            } else {
                number = "";
            }



        }



        return number;
    }

    /**
     * Loads the table once, trying the downloaded file first and the bundled resource only if the
     * file is absent or rejected. synchronized serialises first loads. If both sources fail,
     * countriesByIso stays null and the next call tries again.
     */
    private static synchronized void ensureLoaded() {
        if(countriesByIso != null){
            return;
        }

        //先检测本地下载的版本，如果存在，验证完整性
        if(countriesByIso == null){
            boolean isModelOK = false;

            try {
                File file = new File(StoragePaths.countriesDir);
                if(file.exists()){
                    InputStream is = new FileInputStream(file);
                    // loadCountries returns false for a parse with fewer than 200 countries, and
                    // that false is what sends control to the bundled copy below.
                    isModelOK = loadCountries(is);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(!isModelOK){
                    //无效，使用内置模型
                    InputStream is = AppEnv.getAppContext().getResources().openRawResource(R.raw.countries);
                    loadCountries(is);
                }
            } catch (Exception e) {
                FriendiumLog.warn("getExampleNumberTest , Exception = " + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    //boolean 标明文件是否可用
    public static synchronized boolean loadCountries(InputStream file){
        Map<String, CountryInfo> data = new HashMap<>();

        try {

            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int length = 0;
            while ((length = file.read(buffer)) != -1) {
                byteArrayOut.write(buffer, 0, length);
            }
            String val = byteArrayOut.toString();
            byteArrayOut.close();
            JSONObject object = new JSONObject(val);
            JSONArray countries = object.getJSONArray("countries");
            int len = countries.length();
            int index;
            JSONObject country;
            for(index = 0; index < len; index ++){
                country = countries.getJSONObject(index);

                String name = country.getString("cn");
                String code = country.getString("ic");
                String iso = country.getString("iso");
                String emoji = country.getString("emoji");
                // The example number comes from PhoneNumberFormatter for this ISO code, not from
                // the JSON.
                String example = PhoneNumberFormatter.formatExample(iso);
                int maxLength = -1, minLength = -1;
                // Only the largest and smallest values of the optional "len" array are kept, e.g.
                // [9, 11, 10] gives max 11 and min 9. Without the key, or with no readable integer
                // in it, both stay -1.
                if(country.has("len")){
                    JSONArray len_array = country.getJSONArray("len");
                    if(len_array != null && len_array.length() > 0){
                        int length1 = len_array.length();
                        for(int i = 0; i < length1; i ++){
                            try {
                                int per = len_array.getInt(i);
                                if (per > maxLength) {
                                    maxLength = per;
                                }
                                if (per < minLength || minLength == -1) {
                                    minLength = per;
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

                List<String> prefixes = new ArrayList<>();

                // Strings from the optional "mc" array become the mobile prefixes that
                // matchCountryByPrefix, resolveCountry and getSplitCountries compare with the
                // start of a number. An element that cannot be read is logged and skipped.
                if(country.has("mc")){
                    JSONArray array = country.getJSONArray("mc");
                    if(array != null && array.length() > 0){
                        int length1 = array.length();
                        for(int i = 0; i < length1; i ++){
                            try {
                                String prefix = array.getString(i);
                                prefixes.add(prefix);
                            } catch (Exception e){
                                FriendiumLog.warn("getExampleNumberTest  Exception!!!!  =" +e.getMessage() + " , iso = " +iso);
                            }

                        }
                    }
                }


                List<String> requiredDigits = new ArrayList<>();
                // The optional "leading" integers are stored as strings, e.g. 7 becomes "7".
                // Elements that are not integers are logged and skipped.
                if(country.has("leading")){
                    JSONArray digits = country.getJSONArray("leading");
                    if(digits != null && digits.length() > 0){
                        int length1 = digits.length();
                        for(int i = 0; i < length1; i ++){
                            try {
                                int digit = digits.getInt(i);
                                requiredDigits.add(digit+"");
                            } catch (Exception e){
                                FriendiumLog.warn("getExampleNumberTest  Exception!!!!  =" +e.getMessage() +" , iso = " + iso);
                            }

                        }
                    }
                }

                CountryInfo countryInfo = new CountryInfo(name, code, iso, emoji, example, prefixes, maxLength, minLength, requiredDigits);

                data.put(iso, countryInfo);

                // For these eleven ISO codes a fixed calling code also points at this entry, so a
                // lookup by that code returns this country.
                if(TextUtils.equals(iso, "US")){
                    countriesByCallingCode.put("1" ,countryInfo);
                } else if(TextUtils.equals(iso, "MA")){
                    countriesByCallingCode.put("212" , countryInfo);
                } else if(TextUtils.equals(iso, "RE")){
                    countriesByCallingCode.put("262" , countryInfo);
                } else if(TextUtils.equals(iso, "SH")){
                    countriesByCallingCode.put("290" , countryInfo);
                } else if(TextUtils.equals(iso, "FI")){
                    countriesByCallingCode.put("358" , countryInfo);
                } else if(TextUtils.equals(iso, "GB")){
                    countriesByCallingCode.put("44" , countryInfo);
                } else if(TextUtils.equals(iso, "NO")){
                    countriesByCallingCode.put("47" , countryInfo);
                } else if(TextUtils.equals(iso, "GP")){
                    countriesByCallingCode.put("590" , countryInfo);
                } else if(TextUtils.equals(iso, "AU")){
                    countriesByCallingCode.put("61" , countryInfo);
                } else if(TextUtils.equals(iso, "NF")){
                    countriesByCallingCode.put("672" , countryInfo);
                } else if(TextUtils.equals(iso, "RU")){
                    countriesByCallingCode.put("7" , countryInfo);
                }
            }



        } catch (IOException e){
            FriendiumLog.warn("getExampleNumberTest , IOException = " + e.getMessage());
           e.printStackTrace();
        } catch (JSONException e){
            FriendiumLog.warn("getExampleNumberTest , JSONException = " + e.getMessage());
           e.printStackTrace();
        }

        FriendiumLog.error("getPhoneFormat  countryMap = " + data.size());
        // Fewer than 200 parsed countries counts as a broken table: false is returned and any
        // table already loaded stays in place. For example, a file whose parse stops at entry 150
        // is rejected.
        if(data.isEmpty() || data.size() < 200){
            //错误的模型
            return false;
        } else {
            //加载正确的模型
            if(countriesByIso == null){
                countriesByIso = new ConcurrentHashMap<>();
            } else{
                countriesByIso.clear();;
            }
            // Clearing before putAll means ISO codes missing from the new table disappear instead
            // of lingering from the old one.
            countriesByIso.putAll(data);
            return true;
        }


    }

    /**
     * 先检测存储路径的模型文件，如果没有找到，或读取失败，就从资源文件中读取
     */
    public static int getCountryVersion(){
        //先检测本地下载的版本
        int localVersion = 0;
        // Reads the integer "version" from the downloaded file. Any failure, such as a missing
        // file or a missing key, leaves 0, and a value of 0 or below sends control to the bundled
        // resource. The result is 0 if that read fails too.
        try {
            File file = new File(StoragePaths.countriesDir);
            InputStream file1 = new FileInputStream(file);
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int length = 0;
            while ((length = file1.read(buffer)) != -1) {
                byteArrayOut.write(buffer, 0, length);
            }
            String val = byteArrayOut.toString();
            byteArrayOut.close();
            JSONObject object = new JSONObject(val);
            localVersion = object.getInt("version");
        } catch (Exception e){
            FriendiumLog.warn( "getCountryVersion  Exception = " +e.getMessage());
            localVersion = 0;
        }

        //资源文件中的 version
        if(localVersion <= 0){
            try {
                //初始化默认资源中的
                InputStream file2 = AppEnv.getAppContext().getResources().openRawResource(R.raw.countries);
                ByteArrayOutputStream byteArrayOut2 = new ByteArrayOutputStream();
                byte[] buffer2 = new byte[512];
                int length2 = 0;
                while ((length2 = file2.read(buffer2)) != -1) {
                    byteArrayOut2.write(buffer2, 0, length2);
                }
                String val2 = byteArrayOut2.toString();
                byteArrayOut2.close();
                JSONObject object2 = new JSONObject(val2);
                localVersion = object2.getInt("version");
            } catch (Exception e){
                FriendiumLog.warn( "getCountryVersion  Exception = " +e.getMessage());
            }
        }

        FriendiumLog.warn( "getCountryVersion  version = " +localVersion);
        return localVersion;
    }

    /**
     * Returns a fresh list copied from the table and sorted by CountryInfo's natural ordering, so
     * callers may change it without touching the shared map.
     */
    public static List<CountryInfo> getAllCountries() {
        ensureLoaded();

        List<CountryInfo> result = new ArrayList<>();
        for (CountryInfo countryCode : countriesByIso.values()) {
            result.add(countryCode);
        }
        Collections.sort(result);
        return result;
    }

    public static CountryInfo getCountryByIso(String iso) {
        ensureLoaded();
        // The input is upper-cased to match the ISO keys, so "gb" finds the "GB" entry. An unknown
        // code returns null.
        return countriesByIso.get(iso.toUpperCase());
    }

    //根据电话号码前缀，查找完全匹配的国家
    public static CountryInfo matchCountryByPrefix(String prefix, String phoneNumber){
        // Both arguments must be non-empty. The prefix then loses any '+' or '＋' and the number
        // loses its spaces, so "+44" and "7700 900000" are compared as "44" and "7700900000".
        if(TextUtils.isEmpty(prefix) || TextUtils.isEmpty(phoneNumber)){
            return null;
        }
        ensureLoaded();
        //为了保险起见，统一格式化一遍国码和号码
        if(prefix.contains("+") || prefix.contains("＋")){
            prefix = prefix.replace("+","").replace("＋", "");
        }
        if(phoneNumber.contains(" ")){
            phoneNumber = phoneNumber.replace(" ", "");
        }
        // Returns the first country with this code whose mobile prefix starts the number.
        // ConcurrentHashMap iteration order is not defined, so when two countries qualify either
        // may come back. A code match with no matching mobile prefix gives null.
        for(CountryInfo item : countriesByIso.values()){
            if(TextUtils.equals(item.code, prefix)){
                //选出所有可能的电话号码的正确前缀
                if(item.mobilePrefixes != null && !item.mobilePrefixes.isEmpty()) {
                    for (String code : item.mobilePrefixes) {
                        if(phoneNumber.startsWith(code)){
                            //选中
                            return item;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     *
     * @param prefix 电话号码的国码，带 + 也可以不带，都格式化了
     */
    public static CountryInfo resolveCountry(String prefix, String phoneNumber) {
        // With no number there is nothing to match prefixes against, so only the code is resolved,
        // through getCountryByRegion. With a number but no code the result is null.
        if(TextUtils.isEmpty(phoneNumber)){
            //当电话号码为空，认为不需要搜索
            return getCountryByRegion(prefix);
        }
        if(TextUtils.isEmpty(prefix)){
            return null;
        }

        ensureLoaded();

        //为了保险起见，统一格式化一遍国码和号码
        if(prefix.contains("+") || prefix.contains("＋")){
            prefix = prefix.replace("+","").replace("＋", "");
        }
        if(phoneNumber.contains(" ")){
            phoneNumber = phoneNumber.replace(" ", "");
        }

        CountryInfo prefixresults = null;

        //根据国码获取所有国家
        for(CountryInfo item : countriesByIso.values()){
            // A mobile-prefix hit returns at once. Otherwise prefixresults keeps the last country
            // seen with this code as a fallback.
            if(TextUtils.equals(item.code, prefix)){
                //选出所有可能的电话号码的正确前缀
                if(item.mobilePrefixes != null && !item.mobilePrefixes.isEmpty()) {
                    for (String code : item.mobilePrefixes) {
                        if(phoneNumber.startsWith(code)){
                            //选中
                            return item;
                        }
                    }
                }
                prefixresults = item;
            }
        }
        //根据国码获取国家
        CountryInfo countryByCallingCode = getCountryByCallingCode(prefix);
        if(countryByCallingCode != null){
            return countryByCallingCode;
        } else if(prefixresults != null){
            return prefixresults;
        } else {
            return null;
        }
    }

    //获得所有国家数据，只要有多个号码前缀，就分割成独立数据
    public static List<CountryInfo> getSplitCountries(){
        ensureLoaded();

        List<CountryInfo> result = new ArrayList<>();
        for(CountryInfo item : countriesByIso.values()){
            // A country with two or more mobile prefixes becomes one CountryInfo per prefix, each
            // copying every other field; prefixes ["6","7"] yield two entries with lists ["6"] and
            // ["7"]. Other countries are added unchanged, and the result is sorted the same way as
            // getAllCountries.
            if(item.mobilePrefixes != null && item.mobilePrefixes.size() > 1){
                for(String prefix : item.mobilePrefixes){
                    List<String> list = new ArrayList<>();
                    list.add(prefix);
                    CountryInfo splitInfo = new CountryInfo(item.name, item.code, item.iso, item.flag, item.exampleNumber, list, item.maxLength, item.minLength, item.leadingDigits);
                    result.add(splitInfo);
                }
            } else {
                result.add(item);
            }
        }
        Collections.sort(result);
        return result;
    }



    /**
     * Strips plus signs and then finds a country by calling code. The last table entry with that
     * code is replaced by the fixed calling-code entry when one exists, so "+44" becomes "44" and
     * returns the GB entry. An empty region or unknown code gives null.
     */
    public static CountryInfo getCountryByRegion(String region){
        if(TextUtils.isEmpty(region)){
            return null;
        }

        if(region.contains("+") || region.contains("＋")){
            region = region.replace("+","").replace("＋", "");
        }


        CountryInfo currentUser = null;
        FriendiumLog.warn("getCounrtyDataFromRegion  region = " + region);


        ensureLoaded();

        for(CountryInfo item : countriesByIso.values()){
            if(TextUtils.equals(region, item.code)){
                currentUser = item;
            }
        }

        CountryInfo byCallingCode = getCountryByCallingCode(region);

        if(byCallingCode != null){
            //区号不为空
            currentUser = byCallingCode;

        }

        return currentUser;
    }

    public static CountryInfo getCountryByCallingCode(String callingCode) {
        if (TextUtils.isEmpty(callingCode)) {
            return null;
        }
        ensureLoaded();
        // Exact key lookup with no plus stripping, so "+44" finds nothing while "44" finds GB.
        // Only the eleven codes that loadCountries registers can match.
        return countriesByCallingCode.get(callingCode);
    }



    /**
     * One candidate from splitRegionNumbers. region is "+" and a country code, or the logged-in
     * account's region in the fallback case, and number is what remains.
     */
    public static class RegionNumber{
        public String region;
        public String number;

        public RegionNumber(String region, String number) {
            this.region = region;
            this.number = number;
        }

        @Override
        public String toString() {
            return "region = " + region + ", number = " + number;
        }
    }


    //收集所有联系人
    public static List<ContactBuddy> loadAllBuddies(){
        // Works in two passes: one raw-contacts query collects the id, version and account of
        // every raw contact, then loadBuddies runs its own queries for each one. If the first
        // query fails, it is logged and an empty list is returned.
        List<ContactBuddy> contactBuddies = new ArrayList<>();
        List<RawContact> rawContacts = new ArrayList<>();
        //先获取所有联系人id
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] proj = {ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE};
        //rawId  账号名  账号类型
        String sort = "sort_key";
        try {
            Cursor rawCursor = AppEnv.getAppContext().getContentResolver().query(uri,
                    proj,
                    null,
                    null,
                    sort);
            FriendiumLog.debug( "loadAllContact  rawCursor = " +(rawCursor == null ? "null" : rawCursor.getCount()));
            if(rawCursor != null && rawCursor.moveToFirst()){
                do {
                    String rawId = rawCursor.getString(rawCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                    String versino = rawCursor.getString(rawCursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
                    String accountName = rawCursor.getString(rawCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                    String accountType = rawCursor.getString(rawCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    RawContact rawContact = new RawContact(rawId, versino, accountName, accountType);
                    rawContacts.add(rawContact);
                } while (rawCursor.moveToNext());
            }

            if(rawCursor != null){
                rawCursor.close();
            }
        } catch(Exception e){
            FriendiumLog.error("loadAllContact getContactFromCursor Exception = " + e.getMessage());
        }

        if(rawContacts.isEmpty()){
            return contactBuddies;
        }

        // Each raw contact costs up to two more provider queries, so the running time grows with
        // the number of raw contacts.
        for (RawContact rawContact : rawContacts) {
            List<ContactBuddy> contacts = loadBuddies(rawContact);
            if( contacts != null && !contacts.isEmpty()){
                contactBuddies.addAll(contacts);
            }
        }
        return contactBuddies;
    }

    //收集指定联系人
    public static List<ContactBuddy> loadBuddiesByRawId(String rawId){
        // An empty id returns null, while an id that matches no raw contact returns an empty list,
        // so callers must handle both cases.
        if(TextUtils.isEmpty(rawId)){
            return null;
        }
        List<ContactBuddy> contactBuddies = new ArrayList<>();
        List<RawContact> rawContacts = new ArrayList<>();
        //先获取指定联系人id
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] proj = {ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE};
        //rawId  账号名  账号类型
        String select = ContactsContract.RawContacts._ID + " =? ";
        String[] param = new String[]{rawId};
        String sort = "sort_key";

        try {
            Cursor rawCursor = AppEnv.getAppContext().getContentResolver().query(uri,
                    proj,
                    select,
                    param,
                    sort);
            FriendiumLog.debug( "loadContact  rawCursor = " +(rawCursor == null ? "null" : rawCursor.getCount()));
            if(rawCursor != null && rawCursor.moveToFirst()){
                do {
                    String id = rawCursor.getString(rawCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                    String versino = rawCursor.getString(rawCursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
                    String accountName = rawCursor.getString(rawCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                    String accountType = rawCursor.getString(rawCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    RawContact rawContact = new RawContact(id, versino, accountName, accountType);
                    rawContacts.add(rawContact);
                    FriendiumLog.debug( "loadContact  rawId = " +id+ " , version = "+ versino + ",  accountName = " + accountName + " ,   accountType = " + accountType);
                } while (rawCursor.moveToNext());
            }

            if(rawCursor != null){
                rawCursor.close();
            }
        } catch(Exception e){
            FriendiumLog.error("loadContact getContactFromCursor Exception = " + e.getMessage());
        }

        if(rawContacts.isEmpty()){
            return contactBuddies;
        }

        for (RawContact rawContact : rawContacts) {
            List<ContactBuddy> contacts = loadBuddies(rawContact);
            if( contacts != null && !contacts.isEmpty()){
                contactBuddies.addAll(contacts);
            }
        }
        return contactBuddies;
    }

    /**
     * Holds the raw-contact columns that loadBuddies reads. rawId scopes its queries, version
     * becomes each buddy's alias, and account name and type appear only in logging.
     */
    public static class RawContact{
        public String rawId;
        public String version;
        public String accountName;
        public String accountType;

        public String firstName;
        public String lastName;



        public RawContact(String rawId, String version, String accountName, String accountType) {
            this.rawId = rawId;
            this.version = version;
            this.accountName = accountName;
            this.accountType = accountType;
        }

        @Override
        public String toString() {
            return "rawId = " + rawId + " , version = "+ version + ", accountName = " + accountName + " , accountType = " + accountType
                    + " , firstName = " + firstName + "  , lastName = " + lastName;
        }
    }
}
