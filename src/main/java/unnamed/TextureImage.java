/*
 * The constructor reads and decodes the resource only when ObjectCache.cache has no entry for the
 * path, so TextureImage objects for the same path share one Texture2D. getItem reads it back from
 * the cache and evict removes the entry.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * A .tex resource as an M3G Texture2D. The texture is kept in ObjectCache.cache under its path
 * until evict drops it (TexturedSurface does so once its Appearance holds the texture).
 */
public final class TextureImage extends ObjectCache
{
    private String path;

    public TextureImage(String path)
    {
        this.path = path;
        if (cache.get(path) == null)
        {
            try
            {
                DataInputStream in = new DataInputStream(Class.forName("java.lang.System").getResourceAsStream(path));
                TextureData data = new TextureData(in);
                in.close();
                // The format follows TextureData.hasAlpha: RGBA when the data has alpha, RGB
                // otherwise.
                cache.put(path, new Texture2D(new Image2D(data.hasAlpha() ? Image2D.RGBA : Image2D.RGB, data.width, data.height, data.rgb)));
            }
            catch (Exception e)
            {
                // On failure nothing is cached, so getItem later finds no entry; the error and the
                // path are logged.
                DebugLog.logException(e);
                DebugLog.log(path);
            }
        }
    }

    public final Object getItem()
    {
        return cache.get(path);
    }

    public final void evict(int id)
    {
        // Removes the entry under this object's path, whatever id is passed.
        cache.remove(path);
    }
}
