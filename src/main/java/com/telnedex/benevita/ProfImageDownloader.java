package com.telnedex.benevita;

/**
 * Downloads a user's profile photo; the same job as ImageDownloader.
 */
public class ProfImageDownloader extends ImageDownloader {
}
