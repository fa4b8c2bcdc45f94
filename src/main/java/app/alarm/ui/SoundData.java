/*
 * Holds one sound entry with its selection state, title and URI, and orders entries by title, so
 * sorting a list of them gives title order.
 */
package app.alarm.ui;

import android.net.Uri;

public class SoundData implements Comparable {

    public Boolean selected;	// 選択状態
    public String title;		// サウンドのタイトル
    public Uri uri;				// サウンドのURI

    public  SoundData(Boolean selected, String title, Uri uri) {
        this.selected = selected;
        this.title = title;
        this.uri = uri;
    }

    @Override
    public int compareTo(Object other) {
        // 比較対象がSoundDataでない場合は例外を投げて終了
        if (!(other instanceof SoundData)) {
            throw new IllegalArgumentException("other is not 'SoundData'");
        }

        // タイトルで比較する
        SoundData soundData = (SoundData) other;
        // String.compareTo is case-sensitive by char value, so "Zebra" sorts before "apple".
        return this.title.compareTo(soundData.title);
    }

}
