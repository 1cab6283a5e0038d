/*
 * Quotes a product's codProd, so 7791 becomes '7791'.
 */
package com.example.dsbardodeapk

private class ProductoCodigoTexto: (ProductoEscaneado) -> CharSequence {
    override fun invoke(it: ProductoEscaneado): CharSequence {
        return "'${it.codProd}'"
    }
}
