/*
 * Substitutes type parameters with arguments by position: get takes the key's declaration and,
 * when it is a TypeParameter, uses its index into both arrays; any other declaration returns null.
 */
package app.belvotix

import descriptors.TypeParameter

class TypeArgumentSubstitution(
        val parameters: Array<TypeParameter>,
        val arguments: Array<TypeArgument>,
        private val nullable: Boolean = false
) : TypeSubstitution() {

    constructor(
            parameters: List<TypeParameter>,
            argumentsList: List<TypeArgument>
    ) : this(parameters.toTypedArray(), argumentsList.toTypedArray())

    override fun isNullable() = nullable

    override fun get(key: TypeKey): TypeArgument? {
        val declarationDescriptor = key.typeConstructor().declaration() as? TypeParameter
                ?: return null

        val index = declarationDescriptor.index()
        // Index 2 with two parameters, or another parameter's identity at that slot, yields null.
        return if (index >= parameters.size || parameters[index].identity() != declarationDescriptor.identity()) null else arguments[index]
    }

    override fun isEmpty() = arguments.isEmpty()
}
