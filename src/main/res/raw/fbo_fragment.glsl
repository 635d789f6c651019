// GLRenderer's offscreen pass: draws the scaled frame from uTexture, GLSL ES 1.00.
precision mediump float;

uniform sampler2D uTexture;

varying vec2 vTextureCoords;

void main() {
    gl_FragColor = texture2D(uTexture, vTextureCoords);
}
