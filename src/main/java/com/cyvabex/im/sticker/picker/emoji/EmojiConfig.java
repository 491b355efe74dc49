package com.cyvabex.im.sticker.picker.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;

import com.cyvabex.im.R;
import com.cyvabex.im.util.DisplayUtils;

import java.util.HashMap;

/**
 * The emoji tables of the picker: the pages (one a tab after the recent tab), their tab icons and
 * the look-up maps EmojiUtils uses to find emoji in text. Each emoji has a cell in the sprite
 * sheet of its page; the cell is drawn from the system emoji font when first used.
 */
public class EmojiConfig {

    /** Cells in a row of a sprite sheet. */
    private static final int COLUMNS = 32;

    public static final String[][] EMOJI_PAGES = {
        {
            "\uD83D\uDE00", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE01", "\uD83D\uDE06", "\uD83D\uDE05", "\uD83D\uDE02", "\uD83E\uDD23",
            "\uD83D\uDE0A", "\uD83D\uDE07", "\uD83D\uDE42", "\uD83D\uDE43", "\uD83D\uDE09", "\uD83D\uDE0C", "\uD83D\uDE0D", "\uD83E\uDD70",
            "\uD83D\uDE18", "\uD83D\uDE17", "\uD83D\uDE19", "\uD83D\uDE1A", "\uD83D\uDE0B", "\uD83D\uDE1B", "\uD83D\uDE1D", "\uD83D\uDE1C",
            "\uD83E\uDD2A", "\uD83E\uDD28", "\uD83E\uDDD0", "\uD83E\uDD13", "\uD83D\uDE0E", "\uD83E\uDD29", "\uD83E\uDD73", "\uD83D\uDE0F",
            "\uD83D\uDE12", "\uD83D\uDE1E", "\uD83D\uDE14", "\uD83D\uDE1F", "\uD83D\uDE15", "\uD83D\uDE41", "\u2639\uFE0F", "\uD83D\uDE23",
            "\uD83D\uDE16", "\uD83D\uDE2B", "\uD83D\uDE29", "\uD83E\uDD7A", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE24", "\uD83D\uDE20",
            "\uD83D\uDE21", "\uD83E\uDD2C", "\uD83E\uDD2F", "\uD83D\uDE33", "\uD83E\uDD75", "\uD83E\uDD76", "\uD83D\uDE31", "\uD83D\uDE28",
            "\uD83D\uDE30", "\uD83D\uDE25", "\uD83D\uDE13", "\uD83E\uDD17", "\uD83E\uDD14", "\uD83E\uDD2D", "\uD83E\uDD2B", "\uD83E\uDD25",
            "\uD83D\uDE36", "\uD83D\uDE10", "\uD83D\uDE11", "\uD83D\uDE2C", "\uD83D\uDE44", "\uD83D\uDE2F", "\uD83D\uDE26", "\uD83D\uDE27",
            "\uD83D\uDE2E", "\uD83D\uDE32", "\uD83E\uDD71", "\uD83D\uDE34", "\uD83E\uDD24", "\uD83D\uDE2A", "\uD83D\uDE35", "\uD83E\uDD10",
            "\uD83E\uDD74", "\uD83E\uDD22", "\uD83E\uDD2E", "\uD83E\uDD27", "\uD83D\uDE37", "\uD83E\uDD12", "\uD83E\uDD15", "\uD83E\uDD11",
            "\uD83E\uDD20", "\uD83D\uDE08", "\uD83D\uDC7F", "\uD83D\uDC79", "\uD83D\uDC7A", "\uD83E\uDD21", "\uD83D\uDCA9", "\uD83D\uDC7B",
            "\uD83D\uDC80", "\u2620\uFE0F", "\uD83D\uDC7D", "\uD83E\uDD16", "\uD83C\uDF83", "\uD83D\uDC4B", "\uD83E\uDD1A", "\u270B",
            "\uD83D\uDD96", "\uD83D\uDC4C", "\uD83E\uDD0F", "\u270C\uFE0F", "\uD83E\uDD1E", "\uD83E\uDD1F", "\uD83E\uDD18", "\uD83E\uDD19",
            "\uD83D\uDC48", "\uD83D\uDC49", "\uD83D\uDC46", "\uD83D\uDC47", "\u261D\uFE0F", "\uD83D\uDC4D", "\uD83D\uDC4E", "\u270A",
            "\uD83D\uDC4A", "\uD83E\uDD1B", "\uD83E\uDD1C", "\uD83D\uDC4F", "\uD83D\uDE4C", "\uD83D\uDC50", "\uD83E\uDD32", "\uD83D\uDE4F",
            "\uD83D\uDCAA", "\uD83D\uDC76", "\uD83D\uDC66", "\uD83D\uDC67", "\uD83E\uDDD1", "\uD83D\uDC68", "\uD83D\uDC69", "\uD83D\uDC74",
            "\uD83D\uDC75",
        },
        {
            "\uD83D\uDC36", "\uD83D\uDC31", "\uD83D\uDC2D", "\uD83D\uDC39", "\uD83D\uDC30", "\uD83E\uDD8A", "\uD83D\uDC3B", "\uD83D\uDC3C",
            "\uD83D\uDC28", "\uD83D\uDC2F", "\uD83E\uDD81", "\uD83D\uDC2E", "\uD83D\uDC37", "\uD83D\uDC38", "\uD83D\uDC35", "\uD83D\uDE48",
            "\uD83D\uDE49", "\uD83D\uDE4A", "\uD83D\uDC14", "\uD83D\uDC27", "\uD83D\uDC26", "\uD83D\uDC24", "\uD83E\uDD86", "\uD83E\uDD85",
            "\uD83E\uDD89", "\uD83E\uDD87", "\uD83D\uDC3A", "\uD83D\uDC17", "\uD83D\uDC34", "\uD83E\uDD84", "\uD83D\uDC1D", "\uD83D\uDC1B",
            "\uD83E\uDD8B", "\uD83D\uDC0C", "\uD83D\uDC1E", "\uD83D\uDC1C", "\uD83D\uDC22", "\uD83D\uDC0D", "\uD83E\uDD8E", "\uD83D\uDC19",
            "\uD83E\uDD91", "\uD83E\uDD90", "\uD83E\uDD80", "\uD83D\uDC21", "\uD83D\uDC20", "\uD83D\uDC1F", "\uD83D\uDC2C", "\uD83D\uDC33",
            "\uD83D\uDC0B", "\uD83E\uDD88", "\uD83D\uDC0A", "\uD83D\uDC05", "\uD83D\uDC06", "\uD83E\uDD93", "\uD83D\uDC18", "\uD83E\uDD8F",
            "\uD83D\uDC2A", "\uD83E\uDD92", "\uD83D\uDC03", "\uD83D\uDC04", "\uD83D\uDC0E", "\uD83D\uDC16", "\uD83D\uDC0F", "\uD83D\uDC11",
            "\uD83D\uDC10", "\uD83E\uDD8C", "\uD83D\uDC15", "\uD83D\uDC08", "\uD83D\uDC13", "\uD83E\uDD83", "\uD83D\uDD4A\uFE0F", "\uD83D\uDC07",
            "\uD83D\uDC01", "\uD83D\uDC00", "\uD83D\uDC3F\uFE0F", "\uD83C\uDF35", "\uD83C\uDF84", "\uD83C\uDF32", "\uD83C\uDF33", "\uD83C\uDF34",
            "\uD83C\uDF31", "\uD83C\uDF3F", "\u2618\uFE0F", "\uD83C\uDF40", "\uD83C\uDF41", "\uD83C\uDF42", "\uD83C\uDF43", "\uD83C\uDF44",
            "\uD83C\uDF37", "\uD83C\uDF39", "\uD83E\uDD40", "\uD83C\uDF3A", "\uD83C\uDF38", "\uD83C\uDF3C", "\uD83C\uDF3B", "\uD83C\uDF1E",
            "\uD83C\uDF1D", "\uD83C\uDF1A", "\uD83C\uDF19", "\u2B50", "\uD83C\uDF1F", "\u2728", "\u26A1", "\uD83D\uDD25",
            "\uD83C\uDF08", "\u2600\uFE0F", "\u26C5", "\u2601\uFE0F", "\uD83C\uDF27\uFE0F", "\u26C4", "\u2744\uFE0F", "\uD83D\uDCA7",
            "\uD83C\uDF0A",
        },
        {
            "\uD83C\uDF4F", "\uD83C\uDF4E", "\uD83C\uDF50", "\uD83C\uDF4A", "\uD83C\uDF4B", "\uD83C\uDF4C", "\uD83C\uDF49", "\uD83C\uDF47",
            "\uD83C\uDF53", "\uD83C\uDF48", "\uD83C\uDF52", "\uD83C\uDF51", "\uD83E\uDD6D", "\uD83C\uDF4D", "\uD83E\uDD65", "\uD83E\uDD5D",
            "\uD83C\uDF45", "\uD83C\uDF46", "\uD83E\uDD51", "\uD83E\uDD66", "\uD83E\uDD52", "\uD83C\uDF36\uFE0F", "\uD83C\uDF3D", "\uD83E\uDD55",
            "\uD83E\uDD54", "\uD83C\uDF60", "\uD83E\uDD50", "\uD83C\uDF5E", "\uD83E\uDD56", "\uD83E\uDDC0", "\uD83E\uDD5A", "\uD83C\uDF73",
            "\uD83E\uDD5E", "\uD83E\uDD53", "\uD83C\uDF57", "\uD83C\uDF56", "\uD83C\uDF2D", "\uD83C\uDF54", "\uD83C\uDF5F", "\uD83C\uDF55",
            "\uD83E\uDD6A", "\uD83C\uDF2E", "\uD83C\uDF2F", "\uD83E\uDD57", "\uD83C\uDF5D", "\uD83C\uDF5C", "\uD83C\uDF72", "\uD83C\uDF5B",
            "\uD83C\uDF63", "\uD83C\uDF71", "\uD83E\uDD5F", "\uD83C\uDF64", "\uD83C\uDF59", "\uD83C\uDF5A", "\uD83C\uDF58", "\uD83C\uDF65",
            "\uD83C\uDF62", "\uD83C\uDF61", "\uD83C\uDF67", "\uD83C\uDF68", "\uD83C\uDF66", "\uD83E\uDD67", "\uD83C\uDF70", "\uD83C\uDF82",
            "\uD83C\uDF6E", "\uD83C\uDF6D", "\uD83C\uDF6C", "\uD83C\uDF6B", "\uD83C\uDF7F", "\uD83C\uDF69", "\uD83C\uDF6A", "\uD83E\uDD5B",
            "\u2615", "\uD83C\uDF75", "\uD83C\uDF76", "\uD83C\uDF7A", "\uD83C\uDF7B", "\uD83E\uDD42", "\uD83C\uDF77", "\uD83E\uDD43",
            "\uD83C\uDF78", "\uD83C\uDF79",
        },
        {
            "\u26BD", "\uD83C\uDFC0", "\uD83C\uDFC8", "\u26BE", "\uD83C\uDFBE", "\uD83C\uDFD0", "\uD83C\uDFC9", "\uD83C\uDFB1",
            "\uD83C\uDFD3", "\uD83C\uDFF8", "\uD83E\uDD45", "\uD83C\uDFD2", "\uD83C\uDFD1", "\uD83C\uDFCF", "\u26F3", "\uD83C\uDFF9",
            "\uD83C\uDFA3", "\uD83E\uDD4A", "\uD83E\uDD4B", "\uD83C\uDFBD", "\u26F8\uFE0F", "\uD83C\uDFBF", "\uD83C\uDFC2", "\uD83C\uDFCB\uFE0F",
            "\uD83E\uDD38", "\u26F9\uFE0F", "\uD83E\uDD3A", "\uD83E\uDD3E", "\uD83C\uDFCC\uFE0F", "\uD83C\uDFC7", "\uD83E\uDDD8", "\uD83C\uDFC4",
            "\uD83C\uDFCA", "\uD83E\uDD3D", "\uD83D\uDEA3", "\uD83E\uDDD7", "\uD83D\uDEB4", "\uD83C\uDFC6", "\uD83E\uDD47", "\uD83E\uDD48",
            "\uD83E\uDD49", "\uD83C\uDFC5", "\uD83C\uDF96\uFE0F", "\uD83C\uDF97\uFE0F", "\uD83C\uDFAB", "\uD83C\uDF9F\uFE0F", "\uD83C\uDFAA", "\uD83C\uDFAD",
            "\uD83C\uDFA8", "\uD83C\uDFAC", "\uD83C\uDFA4", "\uD83C\uDFA7", "\uD83C\uDFBC", "\uD83C\uDFB9", "\uD83E\uDD41", "\uD83C\uDFB7",
            "\uD83C\uDFBA", "\uD83C\uDFB8", "\uD83C\uDFBB", "\uD83C\uDFB2", "\uD83C\uDFAF", "\uD83C\uDFB3", "\uD83C\uDFAE", "\uD83C\uDFB0",
            "\uD83E\uDDE9",
        },
        {
            "\uD83D\uDE97", "\uD83D\uDE95", "\uD83D\uDE99", "\uD83D\uDE8C", "\uD83D\uDE8E", "\uD83C\uDFCE\uFE0F", "\uD83D\uDE93", "\uD83D\uDE91",
            "\uD83D\uDE92", "\uD83D\uDE90", "\uD83D\uDE9A", "\uD83D\uDE9B", "\uD83D\uDE9C", "\uD83D\uDEF4", "\uD83D\uDEB2", "\uD83D\uDEF5",
            "\uD83C\uDFCD\uFE0F", "\uD83D\uDEA8", "\uD83D\uDE94", "\uD83D\uDE8D", "\uD83D\uDE98", "\uD83D\uDE96", "\uD83D\uDEA1", "\uD83D\uDEA0",
            "\uD83D\uDE9F", "\uD83D\uDE83", "\uD83D\uDE8B", "\uD83D\uDE9E", "\uD83D\uDE9D", "\uD83D\uDE84", "\uD83D\uDE85", "\uD83D\uDE88",
            "\uD83D\uDE82", "\uD83D\uDE86", "\uD83D\uDE87", "\uD83D\uDE8A", "\uD83D\uDE89", "\u2708\uFE0F", "\uD83D\uDEEB", "\uD83D\uDEEC",
            "\uD83D\uDCBA", "\uD83D\uDE80", "\uD83D\uDEF8", "\uD83D\uDE81", "\uD83D\uDEF6", "\u26F5", "\uD83D\uDEA4", "\uD83D\uDEE5\uFE0F",
            "\uD83D\uDEA2", "\u2693", "\u26FD", "\uD83D\uDEA7", "\uD83D\uDEA6", "\uD83D\uDEA5", "\uD83D\uDDFA\uFE0F", "\uD83D\uDDFF",
            "\uD83D\uDDFD", "\uD83D\uDDFC", "\uD83C\uDFF0", "\uD83C\uDFEF", "\uD83C\uDFDF\uFE0F", "\uD83C\uDFA1", "\uD83C\uDFA2", "\uD83C\uDFA0",
            "\u26F2", "\uD83C\uDFD6\uFE0F", "\uD83C\uDFDD\uFE0F", "\uD83C\uDFDC\uFE0F", "\uD83C\uDF0B", "\u26F0\uFE0F", "\uD83C\uDFD4\uFE0F", "\uD83D\uDDFB",
            "\uD83C\uDFD5\uFE0F", "\u26FA", "\uD83C\uDFE0", "\uD83C\uDFE1", "\uD83C\uDFE2", "\uD83C\uDFEC", "\uD83C\uDFE3", "\uD83C\uDFE5",
            "\uD83C\uDFE6", "\uD83C\uDFE8", "\uD83C\uDFEA", "\uD83C\uDFEB", "\uD83C\uDFE9", "\uD83D\uDC92", "\uD83C\uDFDB\uFE0F", "\u26EA",
            "\uD83D\uDD4C", "\uD83D\uDD4D", "\uD83D\uDD4B", "\u26E9\uFE0F",
        },
        {
            "\u231A", "\uD83D\uDCF1", "\uD83D\uDCF2", "\uD83D\uDCBB", "\u2328\uFE0F", "\uD83D\uDDA5\uFE0F", "\uD83D\uDDA8\uFE0F", "\uD83D\uDDB1\uFE0F",
            "\uD83D\uDCBD", "\uD83D\uDCBE", "\uD83D\uDCBF", "\uD83D\uDCC0", "\uD83D\uDCFC", "\uD83D\uDCF7", "\uD83D\uDCF8", "\uD83D\uDCF9",
            "\uD83C\uDFA5", "\uD83D\uDCDE", "\u260E\uFE0F", "\uD83D\uDCDF", "\uD83D\uDCE0", "\uD83D\uDCFA", "\uD83D\uDCFB", "\uD83C\uDF99\uFE0F",
            "\u23F1\uFE0F", "\u23F0", "\u231B", "\u23F3", "\uD83D\uDCE1", "\uD83D\uDD0B", "\uD83D\uDD0C", "\uD83D\uDCA1",
            "\uD83D\uDD26", "\uD83D\uDD6F\uFE0F", "\uD83E\uDDEF", "\uD83D\uDCB8", "\uD83D\uDCB5", "\uD83D\uDCB4", "\uD83D\uDCB6", "\uD83D\uDCB7",
            "\uD83D\uDCB0", "\uD83D\uDCB3", "\uD83D\uDC8E", "\u2696\uFE0F", "\uD83D\uDD27", "\uD83D\uDD28", "\u2692\uFE0F", "\uD83D\uDEE0\uFE0F",
            "\u26CF\uFE0F", "\uD83D\uDD29", "\u2699\uFE0F", "\uD83D\uDD2B", "\uD83D\uDCA3", "\uD83D\uDD2A", "\uD83D\uDDE1\uFE0F", "\u2694\uFE0F",
            "\uD83D\uDEE1\uFE0F", "\uD83D\uDEAC", "\u26B0\uFE0F", "\uD83D\uDD2E", "\uD83D\uDCFF", "\uD83D\uDC88", "\u2697\uFE0F", "\uD83D\uDD2D",
            "\uD83D\uDD2C", "\uD83D\uDC8A", "\uD83D\uDC89", "\uD83E\uDDEC", "\uD83C\uDF21\uFE0F", "\uD83D\uDEBD", "\uD83D\uDEBF", "\uD83D\uDEC1",
            "\uD83D\uDD11", "\uD83D\uDDDD\uFE0F", "\uD83D\uDEAA", "\uD83D\uDECB\uFE0F", "\uD83D\uDECF\uFE0F", "\uD83E\uDDF8", "\uD83D\uDDBC\uFE0F", "\uD83D\uDECD\uFE0F",
            "\uD83D\uDED2", "\uD83C\uDF81", "\uD83C\uDF88", "\uD83C\uDF8F", "\uD83C\uDF80", "\uD83C\uDF8A", "\uD83C\uDF89", "\u2709\uFE0F",
            "\uD83D\uDCE9", "\uD83D\uDCE8", "\uD83D\uDCE7", "\uD83D\uDC8C", "\uD83D\uDCE6", "\uD83D\uDCDD", "\uD83D\uDCC1", "\uD83D\uDCC2",
            "\uD83D\uDCC5", "\uD83D\uDCCC", "\uD83D\uDCCE", "\u2702\uFE0F", "\uD83D\uDD12", "\uD83D\uDD13",
        },
        {
            "\u2764\uFE0F", "\uD83E\uDDE1", "\uD83D\uDC9B", "\uD83D\uDC9A", "\uD83D\uDC99", "\uD83D\uDC9C", "\uD83D\uDDA4", "\uD83E\uDD0D",
            "\uD83E\uDD0E", "\uD83D\uDC94", "\u2763\uFE0F", "\uD83D\uDC95", "\uD83D\uDC9E", "\uD83D\uDC93", "\uD83D\uDC97", "\uD83D\uDC96",
            "\uD83D\uDC98", "\uD83D\uDC9D", "\uD83D\uDC9F", "\u262E\uFE0F", "\u271D\uFE0F", "\u262A\uFE0F", "\uD83D\uDD49\uFE0F", "\u2638\uFE0F",
            "\u2721\uFE0F", "\uD83D\uDD2F", "\u262F\uFE0F", "\u2626\uFE0F", "\uD83D\uDED0", "\u26CE", "\u2648", "\u2649",
            "\u264A", "\u264B", "\u264C", "\u264D", "\u264E", "\u264F", "\u2650", "\u2651",
            "\u2652", "\u2653", "\uD83C\uDD94", "\u269B\uFE0F", "\u2622\uFE0F", "\u2623\uFE0F", "\uD83D\uDCF4", "\uD83D\uDCF3",
            "\uD83C\uDD9A", "\uD83D\uDCAE", "\uD83C\uDE50", "\u3299\uFE0F", "\u3297\uFE0F", "\uD83C\uDD70\uFE0F", "\uD83C\uDD71\uFE0F", "\uD83C\uDD8E",
            "\uD83C\uDD91", "\uD83C\uDD7E\uFE0F", "\uD83C\uDD98", "\u274C", "\u2B55", "\uD83D\uDED1", "\u26D4", "\uD83D\uDCDB",
            "\uD83D\uDEAB", "\uD83D\uDCAF", "\uD83D\uDCA2", "\u2668\uFE0F", "\uD83D\uDEB7", "\uD83D\uDEAF", "\uD83D\uDEB3", "\uD83D\uDEB1",
            "\uD83D\uDD1E", "\uD83D\uDCF5", "\uD83D\uDEAD", "\u2757", "\u2755", "\u2753", "\u2754", "\u203C\uFE0F",
            "\u2049\uFE0F", "\uD83D\uDD05", "\uD83D\uDD06", "\u303D\uFE0F", "\u26A0\uFE0F", "\uD83D\uDEB8", "\uD83D\uDD31", "\u269C\uFE0F",
            "\uD83D\uDD30", "\u267B\uFE0F", "\u2705", "\uD83D\uDCB9", "\u2747\uFE0F", "\u2733\uFE0F", "\u274E", "\uD83C\uDF10",
            "\uD83D\uDCA0", "\u24C2\uFE0F", "\uD83C\uDF00", "\uD83D\uDCA4", "\uD83C\uDFE7", "\uD83D\uDEBE", "\u267F", "\uD83C\uDD7F\uFE0F",
            "\uD83D\uDEB0", "\uD83D\uDEB9", "\uD83D\uDEBA", "\uD83D\uDEBC", "\uD83D\uDEBB", "\uD83D\uDEAE", "\uD83C\uDFA6", "\uD83D\uDCF6",
            "\uD83C\uDD97", "\uD83C\uDD99", "\uD83C\uDD92", "\uD83C\uDD95", "\uD83C\uDD93", "\u0023\uFE0F\u20E3", "\u002A\uFE0F\u20E3", "\u0030\uFE0F\u20E3",
            "\u0031\uFE0F\u20E3", "\u0032\uFE0F\u20E3", "\u0033\uFE0F\u20E3", "\u0034\uFE0F\u20E3", "\u0035\uFE0F\u20E3", "\u0036\uFE0F\u20E3", "\u0037\uFE0F\u20E3", "\u0038\uFE0F\u20E3",
            "\u0039\uFE0F\u20E3", "\uD83D\uDD1F", "\u00A9\uFE0F", "\u00AE\uFE0F", "\u2122\uFE0F",
        },
        {
            "\uD83C\uDFF3\uFE0F", "\uD83C\uDFF4", "\uD83C\uDFC1", "\uD83D\uDEA9", "\uD83C\uDFF3\uFE0F\u200D\uD83C\uDF08", "\uD83C\uDDE6\uD83C\uDDF7", "\uD83C\uDDE6\uD83C\uDDFA", "\uD83C\uDDE6\uD83C\uDDF9",
            "\uD83C\uDDE7\uD83C\uDDE9", "\uD83C\uDDE7\uD83C\uDDEA", "\uD83C\uDDE7\uD83C\uDDF7", "\uD83C\uDDE8\uD83C\uDDE6", "\uD83C\uDDE8\uD83C\uDDF1", "\uD83C\uDDE8\uD83C\uDDF3", "\uD83C\uDDE8\uD83C\uDDF4", "\uD83C\uDDE9\uD83C\uDDF0",
            "\uD83C\uDDEA\uD83C\uDDEC", "\uD83C\uDDEB\uD83C\uDDEE", "\uD83C\uDDEB\uD83C\uDDF7", "\uD83C\uDDE9\uD83C\uDDEA", "\uD83C\uDDEC\uD83C\uDDF7", "\uD83C\uDDED\uD83C\uDDF0", "\uD83C\uDDEE\uD83C\uDDF3", "\uD83C\uDDEE\uD83C\uDDE9",
            "\uD83C\uDDEE\uD83C\uDDF7", "\uD83C\uDDEE\uD83C\uDDEA", "\uD83C\uDDEE\uD83C\uDDF1", "\uD83C\uDDEE\uD83C\uDDF9", "\uD83C\uDDEF\uD83C\uDDF5", "\uD83C\uDDF0\uD83C\uDDF7", "\uD83C\uDDF2\uD83C\uDDFE", "\uD83C\uDDF2\uD83C\uDDFD",
            "\uD83C\uDDF2\uD83C\uDDF2", "\uD83C\uDDF3\uD83C\uDDF1", "\uD83C\uDDF3\uD83C\uDDFF", "\uD83C\uDDF3\uD83C\uDDEC", "\uD83C\uDDF3\uD83C\uDDF4", "\uD83C\uDDF5\uD83C\uDDF0", "\uD83C\uDDF5\uD83C\uDDED", "\uD83C\uDDF5\uD83C\uDDF1",
            "\uD83C\uDDF5\uD83C\uDDF9", "\uD83C\uDDF7\uD83C\uDDFA", "\uD83C\uDDF8\uD83C\uDDE6", "\uD83C\uDDF8\uD83C\uDDEC", "\uD83C\uDDFF\uD83C\uDDE6", "\uD83C\uDDEA\uD83C\uDDF8", "\uD83C\uDDF8\uD83C\uDDEA", "\uD83C\uDDE8\uD83C\uDDED",
            "\uD83C\uDDF9\uD83C\uDDFC", "\uD83C\uDDF9\uD83C\uDDED", "\uD83C\uDDF9\uD83C\uDDF7", "\uD83C\uDDE6\uD83C\uDDEA", "\uD83C\uDDEC\uD83C\uDDE7", "\uD83C\uDDFA\uD83C\uDDF8", "\uD83C\uDDFB\uD83C\uDDF3",
        },
    };

    /** Recent, then one icon a page of EMOJI_PAGES. */
    public static final int[] TAB_ICONS = {
            R.drawable.picker_tab_favorite,
            R.drawable.picker_tab_emoji_select,
            R.drawable.picker_tab_emoji_select,
            R.drawable.picker_tab_emoji_select,
            R.drawable.picker_tab_emoji_select,
            R.drawable.picker_tab_emoji_select,
            R.drawable.picker_tab_emoji_select,
            R.drawable.picker_tab_emoji_select,
            R.drawable.picker_tab_emoji_select,
    };

    /** Emoji that take a skin tone; the preview popup offers the five tones for them. */
    public static final HashMap<String, Boolean> SKIN_TONE_EMOJIS = new HashMap<>();

    /** Sprite cell of each emoji, by its code without variation selectors. */
    public static final HashMap<CharSequence, DiscoverCallback> emojiMap = new HashMap<>();
    /** Every emoji of the pages, as written there and without variation selectors. */
    public static final HashMap<String, Boolean> emojiKeys = new HashMap<>();
    /** Characters of the Basic Multilingual Plane that start an emoji. */
    public static final HashMap<Character, Boolean> symbolCodes = new HashMap<>();
    /** Other spellings of an emoji, to the code emojiMap knows. */
    public static final HashMap<CharSequence, CharSequence> alternateCodes = new HashMap<>();

    /** Emoji size in text, and in the picker and previews. */
    public static int emojiSize = DisplayUtils.dpToPxDefault(20);
    public static int largeSize = DisplayUtils.dpToPxDefault(32);

    private static final LruCache<String, Bitmap> sprites = new LruCache<>(200);

    /** Where an emoji sits: its sheet (page), cell and the cell's pixels in the sheet. */
    public static class DiscoverCallback {
        public final int sheet;
        public final float column;
        public final float row;
        public final Rect bounds;

        public DiscoverCallback(int sheet, int column, int row, int cellSize) {
            this.sheet = sheet;
            this.column = column;
            this.row = row;
            this.bounds = new Rect(column * cellSize, row * cellSize, (column + 1) * cellSize, (row + 1) * cellSize);
        }
    }

    static {
        int cellSize = 64;
        for (int page = 0; page < EMOJI_PAGES.length; page++) {
            for (int i = 0; i < EMOJI_PAGES[page].length; i++) {
                String emoji = EMOJI_PAGES[page][i];
                String code = emoji.replace("\uFE0F", "");
                emojiMap.put(code, new DiscoverCallback(page, i % COLUMNS, i / COLUMNS, cellSize));
                emojiKeys.put(emoji, true);
                emojiKeys.put(code, true);
                if (!code.equals(emoji)) {
                    alternateCodes.put(emoji, code);
                }
                char first = emoji.charAt(0);
                if (first == 0x00A9 || first == 0x00AE || (first >= 0x203C && first <= 0x3299)) {
                    symbolCodes.put(first, true);
                }
            }
        }
        String[] tones = {
            "\uD83D\uDC4B", "\uD83E\uDD1A", "\u270B", "\uD83D\uDD96", "\uD83D\uDC4C", "\uD83E\uDD0F", "\u270C\uFE0F", "\uD83E\uDD1E",
            "\uD83E\uDD1F", "\uD83E\uDD18", "\uD83E\uDD19", "\uD83D\uDC48", "\uD83D\uDC49", "\uD83D\uDC46", "\uD83D\uDC47", "\u261D\uFE0F",
            "\uD83D\uDC4D", "\uD83D\uDC4E", "\u270A", "\uD83D\uDC4A", "\uD83E\uDD1B", "\uD83E\uDD1C", "\uD83D\uDC4F", "\uD83D\uDE4C",
            "\uD83D\uDC50", "\uD83E\uDD32", "\uD83D\uDE4F", "\uD83D\uDCAA", "\uD83D\uDC76", "\uD83D\uDC66", "\uD83D\uDC67", "\uD83E\uDDD1",
            "\uD83D\uDC68", "\uD83D\uDC69", "\uD83D\uDC74", "\uD83D\uDC75",
        };
        for (String emoji : tones) {
            SKIN_TONE_EMOJIS.put(emoji, true);
        }
    }

    /**
     * The image of one sprite cell. id names the cell as EmojiDrawable builds it:
     * "f_" + column + "_" + row + "_" + bounds + ".png".
     */
    public static Bitmap loadSprite(Context context, int sheet, String id) {
        String key = sheet + "/" + id;
        Bitmap bitmap = sprites.get(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        String[] parts = id.split("_");
        int column = Integer.parseInt(parts[1]);
        int row = Integer.parseInt(parts[2]);
        String emoji = EMOJI_PAGES[sheet][row * COLUMNS + column];

        int size = Math.max(largeSize, 1);
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        new Canvas(bitmap).drawText(emoji, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, paint);
        sprites.put(key, bitmap);
        return bitmap;
    }
}
