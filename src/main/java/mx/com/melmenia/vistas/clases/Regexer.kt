package mx.com.melmenia.vistas.clases

/**
 * Validation rules for [mx.com.melmenia.vistas.InputView.setValidaciones]. InputView matches each
 * rule against the whole text, so none of them needs ^ or $.
 */
class Regexer {
    /**
     * At least one character that is not whitespace, so a field holding only spaces counts as empty.
     */
    val regexVacio = Regex("(?s).*\\S.*")

    /**
     * user@domain.tld: the domain needs at least one dot and a final part of two or more letters,
     * so "chofer@gmail.com" passes and "chofer@gmail" does not.
     */
    val regexCorreo = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}")

    /**
     * At least 6 characters of any kind. The server decides whether the password is right.
     */
    val regexContra = Regex("(?s).{6,}")
}
