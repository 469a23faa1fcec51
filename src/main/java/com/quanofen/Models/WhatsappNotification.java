/*
 * Stores one incoming message with its author, text, time, sender phone, tag and kind, plus flags
 * that track its announcement. The id, time and tag are kept but have no getters. numberForSend
 * and repeat have getters, but nothing in this class sets them, so they stay null and false.
 */
package com.quanofen.Models;

/**
 * An incoming message to announce. sms: 0 = SMS, 1 = email, 2 = WhatsApp. isRead, play and
 * questionAsk track how far its announcement has gone.
 */
public class WhatsappNotification {
    private int id;
    private String author;
    private String content;
    private long time;
    private String contactPhoneNumberByAuthor;
    private String tag;
    /**
     * getSMS returns this kind code; for example, 2 marks a WhatsApp message.
     */
    private int sms;
    private String numberForSend;
    private boolean isRead;
    private boolean repeat;
    private boolean questionAsk;
    private boolean play;

    /**
     * Leaves isRead, questionAsk, play and repeat false, so each new message starts out
     * unannounced.
     */
    public WhatsappNotification(int id, String author, String content, long time, String contactPhoneNumberByAuthor,
                                String tag, int sms) {
        this.id = id;
        this.author = author;
        this.content = content;
        this.time = time;
        this.contactPhoneNumberByAuthor = contactPhoneNumberByAuthor;
        this.tag = tag;
        this.sms = sms;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public String getContactPhoneNumberByAuthor() {
        return contactPhoneNumberByAuthor;
    }

    public int getSMS() {
        return sms;
    }

    public String getNumberForSend() {
        return numberForSend;
    }

    /**
     * NotificationManager.isAllNotificationsRead checks this flag on every queued message.
     */
    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isQuestionAsk() {
        return questionAsk;
    }

    public void setQuestionAsk(boolean questionAsk) {
        this.questionAsk = questionAsk;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }
}
