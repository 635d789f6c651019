/*
 * Holds a point light's position and its ambient, diffuse and specular colours, and uploads them
 * as vec3 members of a shader uniform struct named after the light. onLink looks up the
 * "name.position", "name.ads.ambient", "name.ads.diffuse" and "name.ads.specular" locations.
 * onSelect then sends all four when the dirty flag is set, and onDestroy resets them to -1.
 * Setters and GL callbacks share the object lock, so the select after setDiffuse sees all three
 * new channels, not just some of them.
 */
package com.nordafen.opengl.render;

import static android.opengl.GLES20.*;

import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.GlHelper;
import com.nordafen.opengl.GlProgram;
import com.nordafen.opengl.GlProgram.ProgramListener;
import com.nordafen.opengl.GlResource;
import com.nordafen.util.Logger.LogTag;

/**
 * Implemented in order to provide a dynamic light effect for a given group of
 * shaders
 * 
 */
public class PointLight implements GlResource, ProgramListener {

    private static final LogTag log = new LogTag("GLPointLight");

    protected float ambientR, ambientG, ambientB;

    protected float diffuseR, diffuseG, diffuseB;

    /**
     * Starts true so the first onSelect uploads the constructor values.
     */
    protected boolean dirty = true;

    public final String name;

    protected float posX, posY, posZ;

    protected float specularR, specularG, specularB;

    /**
     * Stays -1 until onLink, and again after onDestroy. GL ignores uploads to location -1.
     */
    private int positionLoc = -1;

    private int ambientLoc = -1;

    private int diffuseLoc = -1;
    private int specularLoc = -1;

    public PointLight(String name, float posX, float posY, float posZ, float ambientR, float ambientG, float ambientB, float diffuseR, float diffuseG,
            float diffuseB, float specularR, float specularG, float specularB) {
        this.name = name;
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;

        this.ambientR = ambientR;
        this.ambientG = ambientG;
        this.ambientB = ambientB;

        this.diffuseR = diffuseR;
        this.diffuseG = diffuseG;
        this.diffuseB = diffuseB;

        this.specularR = specularR;
        this.specularG = specularG;
        this.specularB = specularB;
    }

    public synchronized void setAmbient(float r, float g, float b) {
        ambientR = r;
        ambientG = g;
        ambientB = b;
        dirty = true;
    }

    @Override
    public synchronized void onDestroy(GlProgram program) {
        GlHelper.log(this, ": programDestroyedGL()");
        positionLoc = -1;
        ambientLoc = -1;
        diffuseLoc = -1;
        specularLoc = -1;
    }

    @Override
    public synchronized void onLink(GLRenderer renderer, GlProgram program) {
        GlHelper.log(this, ": programCreatedGL()");
        int progId = program.getProgramId();
        positionLoc = glGetUniformLocation(progId, name + ".position");
        ambientLoc = glGetUniformLocation(progId, name + ".ads.ambient");
        diffuseLoc = glGetUniformLocation(progId, name + ".ads.diffuse");
        specularLoc = glGetUniformLocation(progId, name + ".ads.specular");
        // A relinked program has lost the old uniform values, so the next select must send them
        // all again.
        dirty = true;
    }

    public synchronized void setDiffuse(float r, float g, float b) {
        diffuseR = r;
        diffuseG = g;
        diffuseB = b;
        dirty = true;
    }

    @Override
    public synchronized void onSelect(GLRenderer renderer, GlProgram program) {
        GlHelper.log(this, ": programSelectedGL()");
        // All four vectors are uploaded together. A call to setAmbient alone also resends
        // position, diffuse and specular at the next select.
        if (dirty) {
            glUniform3f(positionLoc, posX, posY, posZ);
            glUniform3f(ambientLoc, ambientR, ambientG, ambientB);
            glUniform3f(diffuseLoc, diffuseR, diffuseG, diffuseB);
            glUniform3f(specularLoc, specularR, specularG, specularB);
            dirty = false;
        }
    }

    public synchronized void setSpecular(float r, float g, float b) {
        specularR = r;
        specularG = g;
        specularB = b;
        dirty = true;
    }
}
