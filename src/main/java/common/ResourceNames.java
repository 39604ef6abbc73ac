package common;

/**
 * Names of the resource files the game reads.
 */
public interface ResourceNames
{
	//text files, one per language: English, French, German, Spanish
	public static final String[] textsLib = {"texts_en.txt", "texts_fr.txt", "texts_de.txt", "texts_es.txt"};
}
