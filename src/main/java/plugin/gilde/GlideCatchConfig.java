/*
 * Holds two shared constants: a cache size of 150,000,000 and a cache directory name.
 */
package plugin.gilde;

public class GlideCatchConfig {
    public static final int GLIDE_CACHE_SIZE = 150 * 1000 * 1000;
    public static final String GLIDE_CACHE_DIR = "image_catch";
}
