package mono.android;

/**
 * Why custom controls were turned off, as reported to the IDE.
 */
public enum DisableCustomControlsReason {
	LIBRARY_NOT_FOUND,
	COULDNT_LOAD_LIBRARY,
	NO_ASSEMBLY_LIST,
	CORLIB_OUT_OF_SYNC,
	COULDNT_INITIALIZE_LIBRARY
}
