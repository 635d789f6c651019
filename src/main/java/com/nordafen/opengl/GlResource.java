/*
 * Marker type with no members, used to type GL-owning objects.
 */
package com.nordafen.opengl;

public interface GlResource {
}
