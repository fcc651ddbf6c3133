package es.pribetec.remotecontrol.model;

/**
 * One played item of the history: a song, or an advert.
 */
public class Song {
    /**
     * The channel line that the player server writes for an advert in the history.
     */
    public static final String AD_CHANNEL = "advert";

    private String artist, title, channel;

    public Song(String artist, String title, String channel) {
        this.artist = artist;
        this.title = title;
        this.channel = channel;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isAd() {
        return AD_CHANNEL.equals(channel);
    }
}
