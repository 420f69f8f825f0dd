// Stands in for CustomMessage of the JPush (Jiguang) Android SDK: a custom (data) message.
package cn.jpush.android.api;

public class CustomMessage {
    /** The message's extras, a JSON object as text. */
    public String extra;
}
