// Flag cloth, GLSL ES 1.00. Texture uniforms follow Materials (<name>Sampler, <name>Active,
// <name>BlendFactor) and BoostedTexture (textureOverlayBoostFactor); light follows PointLight,
// its position in eye space (the eye at the origin, looking down -z).
precision mediump float;

struct ADS {
    vec3 ambient;
    vec3 diffuse;
    vec3 specular;
};

struct Light {
    vec3 position;
    ADS ads;
};

uniform Light light;

// The image cross-fade: each weighted by its blend factor.
uniform sampler2D textureCurrentSampler;
uniform int textureCurrentActive;
uniform float textureCurrentBlendFactor;
uniform sampler2D texturePreviousSampler;
uniform int texturePreviousActive;
uniform float texturePreviousBlendFactor;

// The text overlay: the blend factor fades it, the boost scales how far it pushes the colour
// (1 plain, 0 none, above 1 stronger, below 0 inverted).
uniform sampler2D textureOverlaySampler;
uniform int textureOverlayActive;
uniform float textureOverlayBlendFactor;
uniform float textureOverlayBoostFactor;

// Tangent-space normal map; the blend factor is its strength.
uniform sampler2D normalMapSampler;
uniform int normalMapActive;
uniform float normalMapBlendFactor;

varying vec3 vEyePosition;
varying vec3 vNormal;
varying vec3 vTangent;
varying vec2 vTextureCoords0;
varying vec2 vTextureCoords1;
varying vec2 vTextureCoords2;
//@@@ WIREFRAME_DECL

void main() {
    // Scaled down before normalizing so the squared lengths stay within medium precision.
    vec3 viewDirection = normalize(-vEyePosition / 256.0);
    vec3 lightDirection = normalize((light.position - vEyePosition) / 256.0);
    // Both sides of the cloth are lit: the normal is turned toward the eye.
    vec3 normal = normalize(vNormal);
    if (dot(normal, viewDirection) < 0.0) {
        normal = -normal;
    }
    if (normalMapActive != 0) {
        vec3 tangent = normalize(vTangent - dot(vTangent, normal) * normal);
        vec3 bitangent = cross(normal, tangent);
        vec3 mapped = texture2D(normalMapSampler, vTextureCoords1).xyz * 2.0 - 1.0;
        mapped = mix(vec3(0.0, 0.0, 1.0), mapped, normalMapBlendFactor);
        normal = normalize(tangent * mapped.x + bitangent * mapped.y + normal * mapped.z);
    }

    vec4 texColor = vec4(0.0);
    if (textureCurrentActive != 0) {
        texColor += textureCurrentBlendFactor * texture2D(textureCurrentSampler, vTextureCoords0);
    }
    if (texturePreviousActive != 0) {
        texColor += texturePreviousBlendFactor * texture2D(texturePreviousSampler, vTextureCoords0);
    }
    if (textureOverlayActive != 0) {
        vec4 overlay = texture2D(textureOverlaySampler, vTextureCoords2);
        float weight = overlay.a * textureOverlayBlendFactor;
        texColor.rgb = clamp(texColor.rgb + (overlay.rgb - texColor.rgb) * weight * textureOverlayBoostFactor, 0.0, 1.0);
        texColor.a = max(texColor.a, weight);
    }

    vec3 ambient = light.ads.ambient;
    vec3 diffuse = light.ads.diffuse * max(dot(normal, lightDirection), 0.0);
    vec3 reflection = reflect(-lightDirection, normal);
    vec3 specular = light.ads.specular * pow(max(dot(reflection, viewDirection), 0.0), 16.0);

//@@@ WIREFRAME_CODE
    gl_FragColor = texColor;
}
