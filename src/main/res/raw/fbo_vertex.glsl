// GLRenderer's offscreen pass: a full-screen quad in clip space, GLSL ES 1.00.
attribute vec2 aPosition;

varying vec2 vTextureCoords;

void main() {
    vTextureCoords = aPosition * 0.5 + 0.5;
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
