/* Stand-in for the Confluence host: the macros the host runs (its own and the plug-in's), by the name used in storage format. */
package host;

import com.atlassian.confluence.macro.Macro;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MacroRegistry {

	private final Map<String, Macro> macros = new ConcurrentHashMap<>();

	public MacroRegistry() {
		HostMacros.register(this);
	}

	/** Names are matched without regard to case. */
	public void register(String name, Macro macro) {
		macros.put(name.toLowerCase(Locale.ROOT), macro);
	}

	public Macro getMacro(String name) {
		return name == null ? null : macros.get(name.toLowerCase(Locale.ROOT));
	}
}
