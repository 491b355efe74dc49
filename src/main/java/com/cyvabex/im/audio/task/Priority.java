/*
 * Ranks task urgency from LOW to IMMEDIATE, each constant carrying an ascending numeric level from
 * 0 to 3.
 */
package com.cyvabex.im.audio.task;

/**
 * 任务优先级
 */
public enum Priority {

    /** 低级别 */
    LOW(0),

    /** 中级别 */
    MIDDLE(1),

    /** 高级别 */
    HIGH(2),

    /** 立即执行级别 */
    IMMEDIATE(3);

    private int level;

    Priority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
