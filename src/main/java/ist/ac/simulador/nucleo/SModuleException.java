/*
 * Carries module configuration errors, prefixing every public-constructor message with a fixed
 * default error text.
 */
package ist.ac.simulador.nucleo;

public class SModuleException extends SException{

    private SModuleException() {
      super();
    }

    private static String defaultError = "Erro a carregar M\u0097dulo do ficheiro de configura\u008d\u008bo. ";

    public SModuleException(String error){
      super(defaultError+error);
    }

}
