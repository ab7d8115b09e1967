package fi.dormeza.rcshub.core.content;

/**
 * Multimedia content of a message. A message store item keeps only its text form, so no content
 * object is ever made.
 */
public class MmContent {
}
