package es.zenravia.mokmok.tasks.base;

/**
 * Implementers supply the synchronous work plus one handler for each asynchronous outcome; only
 * the error handler gets the exception.
 */
public interface FewlapsASyncTaskLauncher {

	/**
	 * Se llama para ejecutar una tarea sincrona
	 */
	public void executeSync();

	/**
	 * Se llama para ejecutar una tarea asincrona y devolver resultado de todo ok
	 */
	public void executeAsyncOk();

	/**
	 * Se llama para ejecutar una tarea asincrona pero se ha producido un
	 * error de comunicacion con el servidor
	 */
	public void executeAsyncError(Exception e);

}
