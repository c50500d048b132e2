/*
 * Builds one M3G Appearance per instance from a shading choice, an optional texture path and
 * layer, a blend mode and a culling choice. The constructor calls init, which loads a TextureImage
 * when a path is given. init then calls setup, which binds the texture to unit 0 and sets the
 * polygon and compositing modes. getResource returns the Appearance and getMode returns the blend
 * mode as passed.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class TexturedSurface extends Surface
{
    public Appearance appearance;
    public int blendMode;
    
    public TexturedSurface(final int shading, final String texturePath, final int textureLayer, final int blendMode, final int culling) {
        super();
        this.init(shading, texturePath, textureLayer, blendMode, culling);
    }
    
    public final Object getResource() {
        return this.appearance;
    }
    
    public final int getMode() {
        return this.blendMode;
    }
    
    private void init(final int shading, final String texturePath, final int textureLayer, final int blendMode, final int culling) {
        TextureImage texture = null;
        if (texturePath != null) {
            texture = new TextureImage(texturePath);
        }
        this.setup(shading, texture, textureLayer, blendMode, culling);
    }
    
    private void setup(final int shading, final ObjectCache texture, final int textureLayer, final int blendMode, final int culling) {
        this.texture = texture;
        this.appearance = new Appearance();
        if (this.texture != null) {
            // getItem must yield a Texture2D, otherwise the cast throws ClassCastException.
            this.appearance.setTexture(0, (Texture2D)this.texture.getItem());
            this.setTextureLayer(textureLayer);
        }
        this.setBlendMode(blendMode);
        final PolygonMode polygonMode;
        (polygonMode = new PolygonMode()).setPerspectiveCorrectionEnable(false);
        polygonMode.setTwoSidedLightingEnable(false);
        // 0, 1 and 2 select CULL_BACK, CULL_FRONT and CULL_NONE; other values keep the PolygonMode
        // default.
        if (culling == 0) {
            polygonMode.setCulling(160);
        }
        else if (culling == 1) {
            polygonMode.setCulling(161);
        }
        else if (culling == 2) {
            polygonMode.setCulling(162);
        }
        // 1 selects SHADE_SMOOTH and every other value selects SHADE_FLAT.
        if (shading == 1) {
            polygonMode.setShading(165);
        }
        else {
            polygonMode.setShading(164);
        }
        this.appearance.setPolygonMode(polygonMode);
        // With no Material, lighting is not applied to this appearance.
        this.appearance.setMaterial(null);
    }
    
    private void setTextureLayer(final int layer) {
        this.texture.evict(layer);
    }
    
    private void setBlendMode(final int blendMode) {
        this.blendMode = blendMode;
        CompositingMode compositingMode;
        // An existing CompositingMode is reused, so only its blending changes.
        if ((compositingMode = this.appearance.getCompositingMode()) == null) {
        	compositingMode = new CompositingMode();
            this.appearance.setCompositingMode(compositingMode);
        }
        // 1 and 5 give ALPHA, 2 gives ALPHA_ADD, 3 MODULATE, 4 MODULATE_X2 and 0 REPLACE; other
        // values leave the blending as it was.
        switch (blendMode) {
            default: {
                return;
            }
            case 1:
            case 5: {
            	compositingMode.setBlending(64);
                return;
            }
            case 2: {
            	compositingMode.setBlending(65);
                return;
            }
            case 3: {
            	compositingMode.setBlending(66);
                return;
            }
            case 4: {
            	compositingMode.setBlending(67);
                return;
            }
            case 0: {
            	compositingMode.setBlending(68);
                return;
            }
        }
    }
}
