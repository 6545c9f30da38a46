/*
 * Holds a title and a link; toString returns only the title, for display.
 */
package weather.android.stormalert;

public class Links {

    String Title;
    String Link;

    public Links(String Title, String Link)
    {
        this.Title = Title;
        this.Link = Link;
    }

     public String toString()
    {
        return Title;
    }

}
