/*
 * Keeps up to 10000 bulletin messages in a preallocated array whose first count slots are in use,
 * with id 0 marking an empty slot. parse applies comma-separated records from a server string,
 * adding or deleting entries, then sorts by id descending and saves to the "cartelera"
 * SharedPreferences; restore reloads them. As a Parcelable it writes and reads only the used
 * entries.
 */
package com.fensavel.gael_choferes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class MessageStore implements Parcelable {

    /**
     * Mutable slot; set overwrites all four fields so slots are reused rather than replaced.
     */
    private class Message
    {
        String title="";
        String text="";
        long id=0;
        long date=0;

        public void set(String _title, String _text, long _id, long _date)
        {
            title=_title;
            text=_text;
            id=_id;
            date=_date;
        }

    }

    /**
     * Unpacks a packed DOS date-time: 7-bit year from 1980, 4-bit month, 5-bit day, hour, 6-bit
     * minute and seconds in 2-second units, so a low field of 7 gives 14 s. Calendar.getInstance
     * uses the default time zone.
     */
    private static long decodeDosTime(int dosDateTime) {

        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.YEAR, ((dosDateTime >> 25) & 0x7F) + 1980);
        cal.set(Calendar.MONTH, ((dosDateTime >> 21) & 0x0F) - 1);       //Note: zero based!
        cal.set(Calendar.DAY_OF_MONTH, (dosDateTime >> 16) & 0x1F);
        cal.set(Calendar.HOUR_OF_DAY, (dosDateTime >> 11) & 0x1F);
        cal.set(Calendar.MINUTE, (dosDateTime >> 5) & 0x3F);
        cal.set(Calendar.SECOND, (dosDateTime << 1) & 0x3E);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    static final int maxMessages=10000;
    /**
     * All slots are created by the constructors, so entries never hold null.
     */
    Message[] messages=new Message[maxMessages];
    Context context;
    int count=0;
    long sequence=0;
    /**
     * dirty is set by add, removeAt and sort; changed only by parse when a record is added. parse
     * clears both first.
     */
    boolean dirty=false;
    boolean changed=false;
    boolean read=true;

    public long getId(int index)
    {
        return messages[index].id;
    }

    public String getMessage(int index)
    {
        return messages[index].text;
    }

    public String getTitle(int index)
    {
        return messages[index].title;
    }

    /**
     * Writes indexed keys (titulo0, mensaje0, id0, fecha0, ...) until the first id of 0, plus
     * "elem" with the count, which restore uses to stop before keys left from a longer list.
     */
    public void save()
    {

        SharedPreferences.Editor edit=context.getSharedPreferences("cartelera", Context.MODE_PRIVATE).edit();
        edit.putLong("Sec", sequence);
        int i=0;
        while (getId(i)!=0)
        {

            edit.putString("titulo" + String.valueOf(i), messages[i].title);
            edit.putString("mensaje" + String.valueOf(i), messages[i].text);
            edit.putLong("id" + String.valueOf(i), messages[i].id);
            edit.putLong("fecha" + String.valueOf(i), messages[i].date);

            i++;

            if (i==maxMessages) break;
        }
        edit.putInt("elem", size());
        edit.apply();
    }

    /**
     * Id 0 is ignored because every empty slot has id 0.
     */
    public void removeById(long id)
    {
        if (id==0) return;

        for ( int i=0; i<maxMessages; i++ )
        {
            if (messages[i].id==id) removeAt(i);
        }
    }

    public void clear()
    {
        for ( int i=0; i<maxMessages; i++ )
        {
            messages[i].set("","",0,0 );
        }
        count=0;
    }

    /**
     * Shifts later slots down one place and blanks the last; nothing happens when the store is
     * empty.
     */
    public void removeAt(int index)
    {
        if (count==0) return;

        for ( int i=index+1; i<maxMessages; i++ )
        {
            messages[i-1].set( messages[i].title, messages[i].text, messages[i].id, messages[i].date );
        }
        messages[maxMessages-1].set( "", "", 0, 0 );
        count--;
        dirty=true;
    }

    /**
     * Exchange sort by id, newest first, copying field values instead of swapping slots; ids 3,7,5
     * become 7,3,5 then 7,5,3.
     */
    void sort()
    {

        int i,n;
        Message temp;

        temp=new Message();

        for ( i=0; i<count; i++ )
        {
            for ( n=i+1; n<count; n++ )
            {
                if (messages[i].id<messages[n].id)
                {
                    temp.set( messages[i].title, messages[i].text, messages[i].id, messages[i].date );
                    messages[i].set( messages[n].title, messages[n].text, messages[n].id, messages[n].date );
                    messages[n].set( temp.title, temp.text, temp.id, temp.date );
                }
            }
        }

        dirty=true;
    }

    /**
     * Gives the ids in stored order, e.g. "7,5,3".
     */
    public String idsToString()
    {
        StringBuilder buffer=new StringBuilder();

        for ( int i=0; i<count; i++ )
        {
            if (buffer.length()>0) buffer.append(",");
            buffer.append(messages[i].id);
        }

        return buffer.toString();
    }

    /**
     * Records are id, field count, then that many fields: title, message and an optional DOS date.
     * The regex splits only at commas followed by an even number of quotes, so "12,3,\"Hi,
     * all\",\"Text\",0" yields five parts: id 12, three fields, title "Hi, all" after add strips
     * the quotes, date 0. A count of 0 deletes the id.
     */
    public boolean parse(String buff)
    {

        try {
            dirty=false;
            changed=false;
            String[] bits=buff.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)",-1);

            int i=0;
            while (i<bits.length)
            {
                long id;
                int len, fields;
                try
                {
                    // A token that is not a number is skipped one at a time until an id is found.
                    id=Integer.parseInt( bits[i] );
                    i++;
                } catch (Exception e)
                {
                    i++;
                    continue;
                }

                try
                {
                    len=Integer.parseInt( bits[i] );
                    i++;
                } catch (Exception e)
                {
                    continue;
                }

                try {

                    if (len == 0) {
                        removeById(id);
                        continue;
                    }

                    // Leer el numero de argumentos que se indica en la
                    // longitud recibida
                    fields = len;
                    if (fields>=2)
                    {
                        // Extraer titulo, mensaje y fecha del bufer
                        long date;
                        // A date is read only when at least three fields are declared; a DOS value
                        // of 0 means no date.
                        if (bits.length<3 || fields<3)
                        {
                            date=0;
                        } else {
                            int dosDate= Integer.parseInt( bits[i + 2] );
                            if (dosDate==0) {
                                date=0;
                            } else {
                                date=decodeDosTime(dosDate);
                            }
                        }
                        add(bits[i], bits[i + 1], id, date);
                        changed = true;
                        // Advancing by the declared count skips any fields after the third.
                        i += fields;
                    }

                } catch (Exception e)
                {
                    continue;
                }

            }

            // Sorting and saving run after every parse, even when nothing changed.
            sort();
            save();

        } catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Ignored when the store is full, the id is 0 or already present; one pair of surrounding
     * quotes is stripped, so "\"Hi\"" becomes "Hi" while a lone "\"" stays as is.
     */
    public void add(String title, String message, long id, long date)
    {
        if ((count==maxMessages) || id==0 || containsId(id)) return;

        String title2, message2;

        if (title.length()>1 && title.charAt(0)=='"' && title.charAt(title.length()-1)=='"')
            title2=title.substring(1,title.length()-1);
        else
            title2=title;

        if (message.length()>1 && message.charAt(0)=='"' && message.charAt(message.length()-1)=='"')
            message2=message.substring(1,message.length()-1);
        else
            message2=message;

        messages[count].set( title2, message2, id, date );
        count++;
        dirty=true;
    }

    public void restore()
    {
        int i=0;

        SharedPreferences pref=context.getSharedPreferences("cartelera", Context.MODE_PRIVATE);
        clear();
        sequence=pref.getLong("Sec", 0);
        // The read flag defaults to true when never saved.
        read=pref.getBoolean("leida", true);

        int elem=pref.getInt("elem",0);
        while (pref.getLong("id"+String.valueOf(i),0)!=0 && elem!=i)
        {
            add(pref.getString("titulo"+String.valueOf(i),""),
                    pref.getString("mensaje"+String.valueOf(i),""),
                    pref.getLong("id"+String.valueOf(i),0),
                    pref.getLong("fecha"+String.valueOf(i),0) );
            i++;
        }

        // add appends in stored order, so the list is sorted again afterwards.
        sort();
    }

    public int size()
    {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Per entry the order is date, id, title, message, matching the Parcel constructor; the
     * context is not written, so an instance rebuilt from a parcel has a null context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        int size=size();
        dest.writeInt(size);

        for ( int i=1; i<=size; i++ )
        {
            dest.writeLong(getDate(i-1));
            dest.writeLong(getId(i-1));
            dest.writeString(getTitle(i-1));
            dest.writeString(getMessage(i - 1));
        }
    }

    /**
     * Persisted at once with apply, apart from save.
     */
    public void setRead(boolean read)
    {
        SharedPreferences.Editor edit=context.getSharedPreferences("cartelera", Context.MODE_PRIVATE).edit();
        edit.putBoolean("leida", read);
        edit.apply();
        this.read=read;
    }

    /**
     * Scans all 10000 slots, so containsId(0) is true whenever any slot is empty.
     */
    public boolean containsId(long id)
    {
        for ( int i=0; i<maxMessages; i++ )
        {
            if (messages[i].id==id) return true;
        }
        return false;
    }

    public long getDate(int index) {
        return messages[index].date;
    }

    public MessageStore(Context context) {

        for ( int i=0; i<maxMessages; i++ )
            messages[i]=new Message();
        this.context = context;
    }

    private MessageStore(Parcel in)
    {
        for ( int i=0; i<maxMessages; i++ )
            messages[i]=new Message();
        int length=in.readInt();

        for ( int i=1; i<=length; i++ )
        {
            long date=in.readLong();
            long id=in.readLong();
            // Java evaluates arguments left to right, so the title is read before the message, as
            // written.
            add(in.readString(), in.readString(), id, date);
        }

    }

    public static final Creator CREATOR=new Creator() {
        @Override
        public MessageStore createFromParcel(Parcel source) {
            return new MessageStore(source);
        }

        @Override
        public MessageStore[] newArray(int size) {
            return new MessageStore[size];
        }
    };

}
