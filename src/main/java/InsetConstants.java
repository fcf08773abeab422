/**
 * Republishes the default inset from ViewConstants under the shorter name inset.
 */
interface InsetConstants {
    int inset = ViewConstants.defaultInset;
}
