/*
 * Thin static delegates that let the controller.outras tests reach the PDV helpers: session,
 * cleanup and SQL go to CaixaPdv, and FX calls, waits and window closing go to InicioPdv. Avisos
 * wraps InicioPdv.Avisos so a try-with-resources block answers dialogs and then closes the wrapped
 * instance.
 */
package com.obdanix.controller;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/** Os apoios de teste do PDV (InicioPdv, CaixaPdv) para os testes de controller.outras. */
public class PdvOutras {

    /** O caixa 9600 logado (CaixaPdv.sessao) com os cadastros de teste. */
    public static void sessao() throws Exception {
        // Always opens the session with the argument "1"; callers cannot choose another value.
        CaixaPdv.sessao("1");
    }

    public static void limpar() {
        CaixaPdv.limpar();
    }

    public static void sql(String comando, Object... valores) {
        CaixaPdv.sql(comando, valores);
    }

    public static <T> T fx(Callable<T> c) throws Exception {
        return InicioPdv.fx(c);
    }

    public static void esperar(BooleanSupplier condicao, String oQue) throws Exception {
        InicioPdv.esperar(condicao, oQue);
    }

    public static void fecharJanelas() throws Exception {
        InicioPdv.fecharJanelas();
    }

    /** Responde os avisos (InicioPdv.Avisos); textos() dá as mensagens vistas. */
    public static class Avisos implements AutoCloseable {

        /**
         * All behaviour comes from this wrapped instance. The wrapper only forwards construction,
         * the text list and close.
         */
        private final InicioPdv.Avisos a;

        public Avisos(String... respostas) {
            a = new InicioPdv.Avisos(respostas);
        }

        /**
         * Returns the wrapped field itself rather than a snapshot, so the list can keep growing
         * after the call.
         */
        public List<String> textos() {
            return a.textos;
        }

        @Override
        public void close() {
            a.close();
        }
    }
}
