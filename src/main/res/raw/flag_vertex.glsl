// Flag cloth, GLSL ES 1.00. Names follow GLGeometry ("mesh" + Position, Normal, Tangent,
// TextureCoords0..2) and Projection (uMVPMatrix, uMVMatrix, uNMatrix).
// Texture coordinates: 0 the image, 1 the normal map, 2 the text overlay.

uniform mat4 uMVPMatrix;
uniform mat4 uMVMatrix;
uniform mat4 uNMatrix;

attribute vec3 meshPosition;
attribute vec3 meshNormal;
attribute vec3 meshTangent;
attribute vec2 meshTextureCoords0;
attribute vec2 meshTextureCoords1;
attribute vec2 meshTextureCoords2;
// Grid indices for the wireframe; filled only when the mesh carries AttributeFlags.INDICES.
attribute vec2 meshIndices;

// Eye-space values. Normal and tangent arrive as unnormalized sums and are normalized here, in
// high precision.
varying vec3 vEyePosition;
varying vec3 vNormal;
varying vec3 vTangent;
varying vec2 vTextureCoords0;
varying vec2 vTextureCoords1;
varying vec2 vTextureCoords2;
//@@@ WIREFRAME_DECL

void main() {
    vec4 position = vec4(meshPosition, 1.0);
    vEyePosition = (uMVMatrix * position).xyz;
    vNormal = normalize((uNMatrix * vec4(meshNormal, 0.0)).xyz);
    vTangent = normalize((uMVMatrix * vec4(meshTangent, 0.0)).xyz);
    vTextureCoords0 = meshTextureCoords0;
    vTextureCoords1 = meshTextureCoords1;
    vTextureCoords2 = meshTextureCoords2;
//@@@ WIREFRAME_CODE
    gl_Position = uMVPMatrix * position;
}
