/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package site.fmc360.fmc360;

import unnamed.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
