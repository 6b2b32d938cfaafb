/*
 * Holds a long set of public string fields and copies all of them, by reflection, from one
 * instance to another.
 */
package com.mivorio.dev130378.app295281;

import java.lang.reflect.Field;

/**
 * The descriptive fields a playlist manager carries from a loaded playlist into the builder that
 * expands it, so the expanded playlist keeps them. The app sets none of them itself.
 */
abstract class PlaylistMetadata {
    public String description, author, imageUrl, category, creator, album, artwork, image, artist,
            genre, info, annotation, baseUrl, extras, link, titles, descriptions, trackTypes, version,
            url, options, settings, type, fileNames, files, scheduledTime, lastEdited, lastModified,
            logoUrl, basePath, sortOrder, websiteUrl, fileList, titleList, descriptionList, typeList,
            location, imageUri, filesUrl, titlesUrl, descriptionsUrl, trackTypesUrl, directory,
            cacheDirectory, maxItems, flags, subtitle, license, copyright, imageName, sourceDir, extra,
            defaultArtwork, store, artworkIds, albumCandy, details, metadata, duration, creationDate,
            mediaUrl, playlistDir, cacheDir, sourceUrl;

    /**
     * Every field declared by PlaylistMetadata itself is copied, and each target field is
     * overwritten, even with null. getDeclaredFields does not return fields that subclasses add,
     * so those are never copied. A new field added to this class is picked up with no change to
     * this method.
     */
    void copyMetadataTo(PlaylistMetadata target) {
        try {
            for (Field field : PlaylistMetadata.class.getDeclaredFields())
                field.set(target, field.get(this));
        }
        catch (IllegalAccessException e) {
            // Access failures are rethrown unchecked, so callers need no catch block.
            throw new IllegalStateException(e);
        }
    }
}
