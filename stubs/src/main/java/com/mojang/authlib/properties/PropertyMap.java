// Stand-in for Mojang authlib (profile properties, e.g. skin textures): only what this mod calls.
package com.mojang.authlib.properties;

import java.util.HashMap;

public class PropertyMap extends HashMap<String, String> {
    public PropertyMap() {
    }
}
