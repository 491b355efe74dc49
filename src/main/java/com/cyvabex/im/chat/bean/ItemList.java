/*
 * Plain holder for a list of items, each carrying an ID, name, avatar, role and status.
 */
package com.cyvabex.im.chat.bean;

import java.util.List;

public class ItemList {
    public List<Item> items;

    public static class Item {
        //id
        public long id;
        //名字
        public String name;
        //头像
        public String avatar;
        //角色
        public int role;
        //状态
        public int status;
    }
}
