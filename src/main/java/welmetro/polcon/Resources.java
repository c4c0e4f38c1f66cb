package welmetro.polcon;

/**
*  class to hold app resources
*/
public class Resources
{
    /**
     * Compile-time constant; changing it requires rebuilding every class that reads it.
     */
    public static final String M_API_KEY = "YOUR_API_KEY";
}
