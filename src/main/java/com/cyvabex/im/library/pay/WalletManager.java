package com.cyvabex.im.library.pay;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.library.pay.ui.gift.bean.GiftItem;
import com.cyvabex.im.library.pay.ui.wallet.bean.CreditInfo;
import com.cyvabex.im.proto.PayC2S;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PreferenceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current user's wallet in memory: diamond and coin balances, the gift list, and the
 * country and currency pair. Balances and the gift list are mirrored into per-user preferences
 * under the key_user_wallet_* keys so that loadWallet() can read them back.
 */
public class WalletManager {

    private long diamonds = 0;
    private long coins = 0;
    private String countryCode;
    private String currencyCode;

    /**
     * Copy-on-write lets readers iterate a snapshot while the pool thread in loadWallet() replaces
     * the contents. clear() and addAll() are separate writes, so a reader can see an empty list
     * between them.
     */
    private CopyOnWriteArrayList<GiftItem> giftList = new CopyOnWriteArrayList<>();

    private static WalletManager instance;
    /**
     * Creates the single instance lazily. The second null check inside the lock stops two threads
     * that both passed the first check from each building one.
     */
    public static WalletManager getInstance() {
        if (instance == null) {
            synchronized (WalletManager.class) {
                if (instance == null) {
                    instance = new WalletManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once. Balances and gifts are filled on the default pool, so getters called right
     * after this can still return 0 or the previous values.
     */
    public void loadWallet() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadWalletInBackground(params);
            }

            protected Long loadWalletInBackground(Object... params) {
                diamonds = PreferenceUtils.getUserLong("key_user_wallet_diamonds", 0);
                coins = PreferenceUtils.getUserLong("key_user_wallet_coins", 0);

                String giftListString = PreferenceUtils.getUserString("key_user_wallet_gift_list", "");
                // An empty string is the default for "nothing stored". In that case the current
                // giftList is left as it is.
                if (!TextUtils.isEmpty(giftListString)) {
                    Gson gson = new Gson();
                    List<GiftItem> list = gson.fromJson(giftListString, new TypeToken<List<GiftItem>>(){}.getType());
                    // A stored JSON null parses to null. The current list is kept instead of being
                    // cleared.
                    if (list != null) {
                        giftList.clear();
                        giftList.addAll(list);
                    }
                }

                // Runs on the pool thread, after the stored balances and gifts are already in
                // memory.
                PayPbHelper.getCredit();
                return 0l;
            }
        });
    }

    public long getDiamonds() {
        return diamonds;
    }

    /**
     * Memory is updated before the write, and the write uses the same key that loadWallet() reads.
     */
    public void setDiamonds(long diamonds) {
        this.diamonds = diamonds;
        PreferenceUtils.setUserLongCommit("key_user_wallet_diamonds", diamonds);
    }

    public void setCoins(long coins) {
        this.coins = coins;
        PreferenceUtils.setUserLong("key_user_wallet_coins", coins);
    }

    /**
     * A null argument is ignored and keeps the current list. An empty list clears it and stores
     * "[]". On the next load, "[]" is not empty, so it parses back to an empty list.
     */
    public void setGiftList(List<GiftItem> gifts) {
        if(gifts == null) return;
        giftList.clear();
        giftList.addAll(gifts);
        PreferenceUtils.setUserString("key_user_wallet_gift_list", new Gson().toJson(gifts));
    }

    /**
     * Null or empty input is ignored, so an earlier stored credit list is never cleared by an
     * empty update.
     */
    public void saveCreditList(List<CreditInfo> list) {
        if (list == null || list.isEmpty()) return;
        PreferenceUtils.setUserString("key_user_wallet_credit_list", new Gson().toJson(list));
    }

    /**
     * Returns null rather than an empty list when nothing is stored, so callers must check for
     * null. The JSON is parsed again on every call and nothing is cached.
     */
    public List<CreditInfo> getCreditList() {
        String leftString = PreferenceUtils.getUserString("key_user_wallet_credit_list", "");
        if (TextUtils.isEmpty(leftString))
            return null;

        return new Gson().fromJson(leftString, new TypeToken<List<CreditInfo>>(){}.getType());
    }

    /**
     * Only "pay.signal.updatePush" is handled. Null packets and every other command are ignored.
     */
    public void onPacketReceived(PacketData data) {
        if (data == null) return;

        if (TextUtils.equals(data.getCommand(), "pay.signal.updatePush")){
            handleUpdatePush(data);
        }
    }

    /**
     * A packet that fails to parse is logged and dropped. Only type 2 leads to any action, an
     * async credit refresh; every other type value is ignored.
     */
    private void handleUpdatePush(PacketData packetData) {
        PayC2S.UpdatePush updatePush = null;
        try {
            updatePush = PayC2S.UpdatePush.parseFrom(packetData.getData());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        if (updatePush == null)
            return;

        // 类型 2:credit
        int type = updatePush.getType();
        if (type == 1) {

        } else if (type == 2) {
            PayPbHelper.getCreditAsync();
        }
    }

    /**
     * Resolved once from the account's region and phone number, then cached until reset(). The
     * code falls back to "US" when nothing resolves or when the resolved code has no entry in
     * countryCurrencyMap. Example: a resolved "AQ" is not a key, so "US" is returned. Either way,
     * the result is always a key of the map.
     */
    public String getCountryCode() {
        // isEmpty covers both the initial null and the "" that reset() writes, so either one
        // triggers a fresh resolve.
        if (TextUtils.isEmpty(countryCode)) {
            CountryInfo countryInfo = CountryCodes.resolveCountry(AccountManager3.getInstance().getRegion(), AccountManager3.getInstance().getPhoneNumber());
            if (countryInfo == null || !countryCurrencyMap.containsKey(countryInfo.iso)) {
                countryCode = "US";
            } else {
                countryCode = (countryInfo.iso);
            }
        }
        return countryCode;
    }

    /**
     * Derived from getCountryCode() and cached until reset(). Because that method only returns
     * codes present in the map, this lookup finds a value. Example: "DE" gives "EUR", and an
     * unresolvable account gives "US", which gives "USD".
     */
    public String getCurrencyCode() {
        if (TextUtils.isEmpty(currencyCode)) {
            String countryCode = getCountryCode();
            currencyCode = countryCurrencyMap.get(countryCode);
        }

        return currencyCode;
    }

    /**
     * Keyed by two-letter upper-case country code. Lookups are exact and case-sensitive, so a
     * lower-case "de" is not found and getCountryCode() falls back to "US". Many keys share one
     * currency (every euro entry maps to "EUR"), so the map cannot be inverted to find a country
     * from a currency. A repeated put for the same key would overwrite the earlier value.
     */
    private static Map<String, String> countryCurrencyMap = new HashMap<>();
    static {
        countryCurrencyMap.put("HK", "HKD");    //中国香港特别行政区   港元
        countryCurrencyMap.put("MO", "MOP");    //中国澳门特别行政区   澳门元
        countryCurrencyMap.put("TW", "TWD");    //中国台湾省           新台币
        countryCurrencyMap.put("CN", "CNY");    //中国大陆            人民币

        countryCurrencyMap.put("TH", "THB");    //泰国	泰币
        countryCurrencyMap.put("MM", "MMK");    //缅甸	开艾殓
        countryCurrencyMap.put("LK", "LKR");    //斯里兰卡	斯里兰卡卢比
        countryCurrencyMap.put("MV", "MVR");    //马尔代夫	拉菲亚
        countryCurrencyMap.put("ID", "IDR");    //印度尼西亚	印尼盾
        countryCurrencyMap.put("PK", "PKR");    //巴基斯坦	巴基斯坦卢比
        countryCurrencyMap.put("IN", "INR");    //印度	卢比
        countryCurrencyMap.put("IR", "IRR");    //伊朗	里亚尔
        countryCurrencyMap.put("IQ", "IQD");    //伊拉克	第纳尔
        countryCurrencyMap.put("SA", "SAR");    //沙特阿拉伯	沙特里亚尔
        countryCurrencyMap.put("KW", "KWD");    //科威特	科威特第纳尔
        countryCurrencyMap.put("QA", "QAR");    //卡塔尔	卡塔尔先令、里亚尔
        countryCurrencyMap.put("RO", "RON");    //罗马尼亚	罗马尼亚列伊
        countryCurrencyMap.put("YE", "YER");    //也门	也门里亚尔
        countryCurrencyMap.put("TR", "TRY");    //土耳其	里拉
        countryCurrencyMap.put("BN", "BND");    //文莱	文莱元
        countryCurrencyMap.put("IL", "ILS");    //以色列 谢克勒尔
        countryCurrencyMap.put("AE", "AED");    //阿拉伯联合酋长国 阿联酋迪拉姆
        countryCurrencyMap.put("AZ", "AZN");    //阿塞拜疆 马纳特
        countryCurrencyMap.put("KZ", "KZT");    //哈萨克斯坦 帕拉
        countryCurrencyMap.put("BD", "BDT");    //孟加拉国 塔卡

        countryCurrencyMap.put("GB", "GBP");    //英国 磅

        countryCurrencyMap.put("US", "USD");    //美国 美元
        countryCurrencyMap.put("AS", "USD");    //美属萨摩亚	美元
        countryCurrencyMap.put("IO", "USD");    //英属印度洋领地	美元
        countryCurrencyMap.put("VG", "USD");    //英属维尔京群岛	美元
        countryCurrencyMap.put("GU", "USD");    //关岛	美元
        countryCurrencyMap.put("MH", "USD");    //马绍尔群岛	美元
        countryCurrencyMap.put("FM", "USD");    //密克罗尼西亚联邦	美元
        countryCurrencyMap.put("MP", "USD");    //北马里亚纳群岛	美元
        countryCurrencyMap.put("PW", "USD");    //帕劳共和国	美元
        countryCurrencyMap.put("PR", "USD");    //波多黎各	美元
        countryCurrencyMap.put("TC", "USD");    //特克斯和凯科斯群岛	美元
        countryCurrencyMap.put("VI", "USD");    //美属维尔京群岛	美元
        countryCurrencyMap.put("AF", "USD");    //阿富汗	美元

        countryCurrencyMap.put("CA", "CAD");    //加拿大 加元

        countryCurrencyMap.put("MX", "MXN");    //墨西哥	比索

        countryCurrencyMap.put("BR", "BRL");    //巴西	雷亚尔

        countryCurrencyMap.put("EG", "EGP");    //埃及	埃及镑
        countryCurrencyMap.put("MA", "MAD");    //摩洛哥	摩洛哥迪拉姆
        countryCurrencyMap.put("KE", "KES");    //肯尼亚	肯尼亚先令
        countryCurrencyMap.put("ET", "ETB");    //埃塞俄比亚	埃塞俄比亚比尔

        countryCurrencyMap.put("AU", "AUD");    //澳大利亚	澳元
        countryCurrencyMap.put("KI", "AUD");    //基里巴斯	澳元
        countryCurrencyMap.put("NR", "AUD");    //瑙鲁	澳元
        countryCurrencyMap.put("TV", "AUD");    //图瓦卢	澳元

        countryCurrencyMap.put("NZ", "NZD");    //新西兰	新西兰元

        countryCurrencyMap.put("AL", "ALL");    //阿尔巴尼亚	阿尔巴尼亚列克
        countryCurrencyMap.put("AM", "AMD");    //亚美尼亚	亚美尼亚德拉姆
        countryCurrencyMap.put("AO", "AOA");    //安哥拉	宽扎
        countryCurrencyMap.put("AR", "ARS");    //阿根廷	阿根廷比索
        countryCurrencyMap.put("AW", "AWG");    //阿鲁巴	阿鲁巴弗罗林
        countryCurrencyMap.put("BA", "BAM");    //波斯尼亚和黑塞哥维那	可兑换马克
        countryCurrencyMap.put("BB", "BBD");    //巴巴多斯	巴巴多斯元
        countryCurrencyMap.put("BG", "BGN");    //保加利亚	保加利亚列弗
        countryCurrencyMap.put("BH", "BHD");    //巴林	巴林第纳尔
        countryCurrencyMap.put("BI", "BIF");    //布隆迪	布隆迪法郎
        countryCurrencyMap.put("BM", "BMD");    //百慕大	百慕大元
        countryCurrencyMap.put("BO", "BOB");    //玻利维亚	玻利维亚诺
        countryCurrencyMap.put("BS", "BSD");    //巴哈马	巴哈马元
        countryCurrencyMap.put("BT", "BTN");    //不丹	努扎姆
        countryCurrencyMap.put("BW", "BWP");    //博茨瓦纳	博茨瓦纳普拉
        countryCurrencyMap.put("BY", "BYN");    //白俄罗斯	白俄罗斯卢布
        countryCurrencyMap.put("BZ", "BZD");    //伯利兹	伯利兹元

        countryCurrencyMap.put("CD", "CDF");    //刚果	刚果法郎
        countryCurrencyMap.put("CH", "CHF");    //瑞士	瑞士法郎
        countryCurrencyMap.put("CL", "CLP");    //智利	智利比索
        countryCurrencyMap.put("CO", "COP");    //哥伦比亚	哥伦比亚比索
        countryCurrencyMap.put("CR", "CRC");    //哥斯达黎加	哥斯达黎加科朗
        countryCurrencyMap.put("CU", "CUP");    //古巴	古巴比索
        countryCurrencyMap.put("CV", "CVE");    //开普佛得	开普佛得群岛埃斯库多
        countryCurrencyMap.put("CZ", "CZK");    //捷克	捷克克朗

        countryCurrencyMap.put("DJ", "DJF");    //吉布提	吉布提法郎
        countryCurrencyMap.put("DK", "DKK");    //丹麦	丹麦克朗
        countryCurrencyMap.put("DO", "DOP");    //多米尼加	多米尼加比索
        countryCurrencyMap.put("DZ", "DZD");    //阿尔及利亚	阿尔及利亚第纳尔

        countryCurrencyMap.put("ER", "ERN");    //厄立特里	先令

        countryCurrencyMap.put("AD", "EUR");    //安道尔	欧元
        countryCurrencyMap.put("AT", "EUR");    //奥地利	欧元
        countryCurrencyMap.put("BE", "EUR");    //比利时	欧元
        countryCurrencyMap.put("CY", "EUR");    //塞普勒斯	欧元
        countryCurrencyMap.put("EE", "EUR");    //爱沙尼亚	欧元
        countryCurrencyMap.put("FI", "EUR");    //芬兰	欧元
        countryCurrencyMap.put("FR", "EUR");    //法国	欧元
        countryCurrencyMap.put("DE", "EUR");    //德国	欧元
        countryCurrencyMap.put("GR", "EUR");    //希腊	欧元
        countryCurrencyMap.put("IE", "EUR");    //爱尔兰	欧元
        countryCurrencyMap.put("IT", "EUR");    //意大利	欧元
        countryCurrencyMap.put("XK", "EUR");    //科索沃	欧元
        countryCurrencyMap.put("LV", "EUR");    //拉脱维亚	欧元
        countryCurrencyMap.put("LT", "EUR");    //立陶宛	欧元
        countryCurrencyMap.put("LU", "EUR");    //卢森堡	欧元
        countryCurrencyMap.put("MT", "EUR");    //马耳他	欧元
        countryCurrencyMap.put("MC", "EUR");    //摩纳哥	欧元
        countryCurrencyMap.put("ME", "EUR");    //黑山	欧元
        countryCurrencyMap.put("NL", "EUR");    //荷兰	欧元
        countryCurrencyMap.put("PT", "EUR");    //葡萄牙	欧元
        countryCurrencyMap.put("SK", "EUR");    //斯洛伐克	欧元
        countryCurrencyMap.put("SI", "EUR");    //斯洛文尼亚	欧元
        countryCurrencyMap.put("ES", "EUR");    //西班牙	欧元
        countryCurrencyMap.put("VA", "EUR");    //罗马教廷	欧元

        countryCurrencyMap.put("FJ", "FJD");    //斐济	斐济元
        countryCurrencyMap.put("FK", "FKP");    //法克兰岛(马尔维纳斯)	法克兰群岛镑

        countryCurrencyMap.put("GE", "GEL");    //格鲁吉亚	拉里
        countryCurrencyMap.put("GH", "GHS");    //加纳	加纳塞地
        countryCurrencyMap.put("GI", "GIP");    //直布罗陀	直布罗陀镑
        countryCurrencyMap.put("GM", "GMD");    //冈比亚	达拉西
        countryCurrencyMap.put("GN", "GNF");    //几内亚 几内亚法郎
        countryCurrencyMap.put("GT", "GTQ");    //危地马拉	格查尔
        countryCurrencyMap.put("GY", "GYD");    //圭亚那	圭亚那元

        countryCurrencyMap.put("HN", "HNL");    //洪都拉斯	伦皮拉
        countryCurrencyMap.put("HR", "HRK");    //克罗地亚	克罗地亚库纳
        countryCurrencyMap.put("HT", "HTG");    //海地	海地古德
        countryCurrencyMap.put("HU", "HUF");    //匈牙利	福林

        countryCurrencyMap.put("IS", "ISK");    //冰岛	冰岛克朗

        countryCurrencyMap.put("JM", "JMD");    //牙买加	牙买加元
        countryCurrencyMap.put("JO", "JOD");    //约旦	约旦第纳尔
        countryCurrencyMap.put("JP", "JPY");    //日本	日元

        countryCurrencyMap.put("KG", "KGS");    //吉尔吉斯斯坦	索姆
        countryCurrencyMap.put("KH", "KHR");    //柬埔寨 瑞尔
        countryCurrencyMap.put("KP", "KPW");    //朝鲜	朝鲜元
        countryCurrencyMap.put("KR", "KRW");    //韩国	韩元
        countryCurrencyMap.put("KY", "KYD");    //开曼群岛	开曼群岛元

        countryCurrencyMap.put("LA", "LAK");    //老挝	基普
        countryCurrencyMap.put("LB", "LBP");    //黎巴嫩	黎巴嫩镑
        countryCurrencyMap.put("LR", "LRD");    //利比里亚	利比里亚元
        countryCurrencyMap.put("LS", "LSL");    //莱索托	洛蒂
        countryCurrencyMap.put("LY", "LYD");    //利比亚	利比亚第纳尔

        countryCurrencyMap.put("MD", "MDL");    //摩尔多瓦	摩尔多瓦列伊
        countryCurrencyMap.put("MG", "MGA");    //马达加斯加	阿里亚
        countryCurrencyMap.put("MK", "MKD");    //马其顿	底纳尔
        countryCurrencyMap.put("MN", "MNT");    //蒙古	图格里克
        countryCurrencyMap.put("MR", "MRU");    //毛里塔尼亚	乌吉亚
        countryCurrencyMap.put("MU", "MUR");    //毛里求斯	毛里求斯卢比
        countryCurrencyMap.put("MW", "MWK");    //马拉维	马拉维克瓦查
        countryCurrencyMap.put("MY", "MYR");    //马来西亚 林吉特
        countryCurrencyMap.put("MZ", "MZN");    //莫桑比克	莫桑比克梅蒂卡尔

        countryCurrencyMap.put("NA", "NAD");    //纳米比亚	纳米比亚元
        countryCurrencyMap.put("NG", "NGN");    //尼日利亚	奈拉
        countryCurrencyMap.put("NI", "NIO");    //尼加拉瓜	科多巴
        countryCurrencyMap.put("NO", "NOK");    //挪威	挪威克朗
        countryCurrencyMap.put("NP", "NPR");    //尼泊	尼泊尔卢比

        countryCurrencyMap.put("OM", "OMR");    //阿曼	阿曼里亚尔

        countryCurrencyMap.put("PA", "PAB");    //巴拿马	巴拿马巴波亚
        countryCurrencyMap.put("PE", "PEN");    //秘鲁	索尔
        countryCurrencyMap.put("PG", "PGK");    //巴布亚新几内亚	基纳
        countryCurrencyMap.put("PH", "PHP");    //菲律宾	菲律宾比索
        countryCurrencyMap.put("PL", "PLN");    //波兰	兹罗提
        countryCurrencyMap.put("PY", "PYG");    //巴拉圭 瓜拉尼

        countryCurrencyMap.put("RS", "RSD");    //塞尔维亚	塞尔维亚第纳尔
        countryCurrencyMap.put("RU", "RUB");    //俄罗斯	卢布
        countryCurrencyMap.put("RW", "RWF");    //卢旺达	卢旺达法郎

        countryCurrencyMap.put("SB", "SBD");    //所罗门群岛	所罗门群岛元
        countryCurrencyMap.put("SC", "SCR");    //塞舌尔	塞舌尔卢比
        countryCurrencyMap.put("SD", "SDG");    //苏丹	苏丹镑
        countryCurrencyMap.put("SE", "SEK");    //瑞典	瑞典克朗
        countryCurrencyMap.put("SG", "SGD");    //新加坡	新加坡元
        countryCurrencyMap.put("SH", "SHP");    //圣赫勒拿	圣赫勒拿岛镑
        countryCurrencyMap.put("SL", "SLL");    //塞拉利昂	利昂
        countryCurrencyMap.put("SO", "SOS");    //索马里	索马里先令
        countryCurrencyMap.put("SR", "SRD");    //苏里南	苏里南元
        countryCurrencyMap.put("ST", "STN");    //圣多美和普林西比	多布拉
        countryCurrencyMap.put("SY", "SYP");    //叙利亚	叙利亚镑
        countryCurrencyMap.put("SZ", "SZL");    //斯威士兰	斯威士兰里兰吉尼

        countryCurrencyMap.put("TJ", "TJS");    //塔吉克斯坦	索莫尼
        countryCurrencyMap.put("TM", "TMT");    //土库曼斯坦	土库曼斯坦马纳特
        countryCurrencyMap.put("TN", "TND");    //突尼斯 突尼斯第纳尔
        countryCurrencyMap.put("TO", "TOP");    //汤加	汤加潘加
        countryCurrencyMap.put("TT", "TTD");    //特立尼达和多巴哥	特立尼达和多巴哥元
        countryCurrencyMap.put("TZ", "TZS");    //坦桑尼亚	坦桑尼亚先令

        countryCurrencyMap.put("UA", "UAH");    //乌克兰	格里夫纳
        countryCurrencyMap.put("UG", "UGX");    //乌干达 乌干达先令
        countryCurrencyMap.put("UY", "UYU");    //乌拉圭	乌拉圭比索
        countryCurrencyMap.put("UZ", "UZS");    //乌兹别克斯坦	苏姆

        countryCurrencyMap.put("VE", "VEF");    //委内瑞拉	玻利瓦尔
        countryCurrencyMap.put("VN", "VND");    //越南 荣
        countryCurrencyMap.put("VU", "VUV");    //瓦努阿图	瓦土

        countryCurrencyMap.put("WS", "WST");    //萨摩亚	塔拉

        countryCurrencyMap.put("XA", "XAF");    //中非国家	中非金融合作法郎
        countryCurrencyMap.put("BJ", "XOF");    //贝宁	西非法郎
        countryCurrencyMap.put("BF", "XOF");    //布基纳法索	西非法郎
        countryCurrencyMap.put("CM", "XAF");    //喀麦隆	中非金融合作法郎
        countryCurrencyMap.put("CF", "XAF");    //中非	中非金融合作法郎
        countryCurrencyMap.put("TD", "XAF");    //乍得	中非金融合作法郎
        countryCurrencyMap.put("CG", "XAF");    //刚果共和国	中非金融合作法郎
        countryCurrencyMap.put("CI", "XOF");    //科特迪瓦	西非法郎
        countryCurrencyMap.put("GQ", "XAF");    //赤道几内亚	中非金融合作法郎
        countryCurrencyMap.put("GW", "XOF");    //几内亚比绍	西非法郎
        countryCurrencyMap.put("ML", "XOF");    //马里	西非法郎
        countryCurrencyMap.put("NE", "XOF");    //尼日尔	西非法郎
        countryCurrencyMap.put("SN", "XOF");    //塞内加尔	西非法郎
        countryCurrencyMap.put("TG", "XOF");    //多哥	西非法郎

        countryCurrencyMap.put("XC", "XCD");    //东加勒比国家	东加勒比元
        countryCurrencyMap.put("AI", "XCD");    //安吉拉	东加勒比元
        countryCurrencyMap.put("AG", "XCD");    //安提瓜和巴布达	东加勒比元
        countryCurrencyMap.put("DM", "XCD");    //多米尼克	东加勒比元
        countryCurrencyMap.put("GD", "XCD");    //格林纳达	东加勒比元
        countryCurrencyMap.put("MS", "XCD");    //蒙特塞拉特	东加勒比元
        countryCurrencyMap.put("KN", "XCD");    //圣基茨和尼维斯	东加勒比元
        countryCurrencyMap.put("LC", "XCD");    //圣卢西亚	东加勒比元
        countryCurrencyMap.put("VC", "XCD");    //圣文森特和格林纳丁斯	东加勒比元

        countryCurrencyMap.put("XP", "XPF");    //法属波利斯亚	法属太平洋法郎
        countryCurrencyMap.put("PF", "XPF");    //法属波利斯亚	法属太平洋法郎
        countryCurrencyMap.put("NC", "XPF");    //新喀里多尼亚岛	法属太平洋法郎
        countryCurrencyMap.put("WF", "XPF");    //瓦利斯群岛和富图纳群岛	法属太平洋法郎

        countryCurrencyMap.put("ZA", "ZAR");    //南非 兰特
        countryCurrencyMap.put("ZM", "ZMW");    //赞比亚	赞比亚克瓦查
        countryCurrencyMap.put("ZW", "ZWL");    //津巴布韦	津元
    }

    /**
     * Clears memory only; the stored preferences are untouched, so the next loadWallet() restores
     * the old balances and gifts. Country and currency are set to "" so that the next getter call
     * resolves them again from the account.
     */
    public void reset() {
        diamonds = 0;
        coins = 0;
        countryCode = "";
        currencyCode = "";
        giftList.clear();
    }
}
