/*
 * Holds one animated sticker's metadata and local file locations, and passes it between Android
 * components as a Parcelable. An instance can be built from a bare name, from a name plus paths,
 * or from a JSON object. Getters and setters expose the paths that the picker page uses to choose
 * an image source. Equality is decided by name, so lookups and list comparisons treat stickers
 * with the same name as one.
 */
package com.cyvabex.im.sticker.smileypick;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Animemoji implements Parcelable {

    private long id;
    private long pid;
    private String name;
    /**
     * Starts at 2, but the JSON constructor overwrites it, and JSONObject.optInt yields 0 when the
     * key is absent.
     */
    private int frame = 2;
    private String description;
    private String url;
    private String status;

    private String localPath;   // 自定义的本地路径
    /**
     * Set only when restored from a Parcel in the code here. hasIndex treats -1 as no resource,
     * while the picker page loads a resource only when the value is above 0.
     */
    private int index = -1;     // 资源文件

    private String thumbPath;   // 缩略图路径
    private String gifPath;     // gif路径
    private String packagePath; // 压缩包本地路径
    private int loops = 0;      // 循环次数
    private int startFrame = -1;// 起始帧
    private int endFrame = -1;  // 结束帧
    private int delay = 0;
    private int duration;
    private String pngPath;     // png路径
    private int type;
    private int width;
    private int height;

    /**
     * Delegates to the single-string constructor, so name is set and parseName runs before the
     * local path is stored.
     */
    public Animemoji(String name, String localPath) {
        this(name);
        this.localPath = localPath;
    }

    public Animemoji(String name, String thumbPath, String gifPath) {
        this(name);
        this.thumbPath = thumbPath;
        this.url = gifPath;
    }

    public Animemoji(String json) {
        this.name = json;
        parseName(this.name);
    }

    /**
     * Each missing field falls back to the JSONObject opt default: 0 for numbers and an empty
     * string for text, so name is never null on this path.
     */
    public Animemoji(JSONObject json) {
        this.id = json.optInt("id");
        this.pid = json.optLong("pid");
        this.name = json.optString("name");
        this.frame = json.optInt("frame");
        this.description = json.optString("description");
        this.url = json.optString("url");
        this.status = json.optString("status");
        parseName(this.name);
    }

    private void parseName(String name) {}

    public boolean hasIndex() {
        return index != -1;
    }

    public int getIndex() {
        return index;
    }

    public void setLocalPath(String path) {
        this.localPath = path;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public long getPid() {
        return this.pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getName() {
        return this.name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getGifPath() {
        return gifPath;
    }

    public void setGifPath(String gifPath) {
        this.gifPath = gifPath;
    }

    public String getPackagePath() {
        return packagePath;
    }

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }

    public int getLoops() {
        return loops;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPngPath() {
        return pngPath;
    }

    public void setPngPath(String pngPath) {
        this.pngPath = pngPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later value, for example reading a string where an int
     * was written.
     */
    protected Animemoji(Parcel in) {
        this.id = in.readLong();
        this.pid = in.readLong();
        this.name = in.readString();
        this.frame = in.readInt();
        this.description = in.readString();
        this.url = in.readString();
        this.status = in.readString();
        this.localPath = in.readString();
        this.index = in.readInt();
        this.thumbPath = in.readString();
        this.gifPath = in.readString();
        this.packagePath = in.readString();
        this.duration = in.readInt();
        this.loops = in.readInt();
        this.startFrame = in.readInt();
        this.endFrame = in.readInt();
        this.delay = in.readInt();
    }

    /**
     * This sequence is the wire format shared with the Parcel constructor: two longs, then strings
     * and ints as listed, ending with delay.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(pid);
        dest.writeString(name);
        dest.writeInt(frame);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(status);
        dest.writeString(localPath);
        dest.writeInt(index);
        dest.writeString(thumbPath);
        dest.writeString(gifPath);
        dest.writeString(packagePath);
        dest.writeInt(duration);
        dest.writeInt(loops);
        dest.writeInt(startFrame);
        dest.writeInt(endFrame);
        dest.writeInt(delay);
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two instances are equal when the other's name is non-null and matches this name. For
     * example, two objects both named smile_01 compare equal whatever their ids; otherwise the
     * check falls back to identity from Object.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Animemoji) {
            String cmpName = ((Animemoji)obj).getName();
            if (cmpName != null && cmpName.equals(name)) {
                return true;
            }
        }
        return super.equals(obj);
    }

    /**
     * Only id, pid, name, frame and url appear, one per line, for logging.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id:").append(id).append("\n");
        sb.append("pid:").append(pid).append("\n");
        sb.append("name:").append(name).append("\n");
        sb.append("frame:").append(frame).append("\n");
        sb.append("url:").append(url);
        return sb.toString();
    }

    /**
     * Required by Parcelable; Android uses it to rebuild instances through the protected Parcel
     * constructor and to size typed arrays.
     */
    public static final Creator<Animemoji> CREATOR = new Creator<Animemoji>() {
        @Override
        public Animemoji createFromParcel(Parcel in) {
            return new Animemoji(in);
        }

        @Override
        public Animemoji[] newArray(int size) {
            return new Animemoji[size];
        }
    };
}
