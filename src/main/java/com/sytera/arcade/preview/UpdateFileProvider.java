/*
 * Subclass of FileProvider with no added behaviour.
 */
package com.sytera.arcade.preview;

import androidx.core.content.FileProvider;

public class UpdateFileProvider extends FileProvider {}
