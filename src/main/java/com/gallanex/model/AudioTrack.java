package com.gallanex.model;

/**
 * Adds no fields or behaviour; every member comes from AudioFile.
 */
public class AudioTrack extends AudioFile {
    //nothing - reuse from AudioFile base class
}
