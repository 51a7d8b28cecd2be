package thunderheadeng.gui;

public interface IDomainObject<D> {
}
